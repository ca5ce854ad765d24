/*
 * Launches the real MainActivity under Robolectric to check its first screen and how rounds
 * survive restarts. The second test writes into the "rounds" SharedPreferences before launch: a
 * current-round entry that does not decode and a history encoded from a round finished in a
 * separate in-memory RoundRepository. It then checks that the app drops the bad entry, lists the
 * archived round, and still has a newly started round after a second launch.
 */
package com.example.meshgolf

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.meshgolf.data.InMemoryRoundStorage
import com.example.meshgolf.data.RoundArchiveCodec
import com.example.meshgolf.data.RoundRepository
import com.example.meshgolf.model.BuiltInCourses
import com.example.meshgolf.model.ConceptPlayers
import com.example.meshgolf.model.GameMode
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsFiveTabsAndRoundSetup() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Each navigation label must be on screen at launch, together with the round setup's
            // "New round".
            listOf("Play", "Leaders", "Mesh", "History", "Settings").forEach {
                compose.onNodeWithText(it).assertIsDisplayed()
            }
            compose.onNodeWithText("New round").assertIsDisplayed()
        }
    }

    @Test
    fun roundsAreKeptAcrossRestartsAndACorruptEntryIsDropped() {
        // run returns what finish returns, the finished round, which is archived below as if an
        // earlier run had stored it.
        val finished = RoundRepository(InMemoryRoundStorage()).run {
            create(BuiltInCourses.lavaLinksFrontNine, ConceptPlayers.friends, GameMode.SKINS, "earlier")
            finish("earlier")
        }
        val preferences = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("rounds", Context.MODE_PRIVATE)
        // commit writes synchronously, so both entries are stored before the activity reads them.
        preferences.edit()
            .putString("mesh_golf_current_round_v1", "MESHGOLF1\nnot an event")
            .putString("mesh_golf_round_history_v1", RoundArchiveCodec.encode(listOf(finished)))
            .commit()

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("New round").assertIsDisplayed()
            // The undecodable current round is removed from storage, not just skipped, and setup
            // is shown in its place.
            assertFalse(preferences.contains("mesh_golf_current_round_v1"))
            compose.openTab("History")
            compose.onNodeWithText("Skins").assertIsDisplayed()
            compose.openTab("Settings")
            compose.openTab("Play")
            // startRound keeps the setup defaults, whose players include "Friend", checked after
            // the relaunch.
            compose.startRound()
            compose.openTab("Leaders")
            compose.onNodeWithText("Live leaderboard").assertIsDisplayed()
        }
        // A second launch reads the same preferences, so the round started above must still be
        // live on Leaders and the archived Skins round still listed in History.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openTab("Leaders")
            compose.onNodeWithText("Live leaderboard").assertIsDisplayed()
            compose.onNodeWithText("Friend").assertIsDisplayed()
            compose.openTab("History")
            compose.onNodeWithText("Skins").assertIsDisplayed()
        }
    }
}
