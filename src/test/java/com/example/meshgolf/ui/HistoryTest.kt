/*
 * Drives the History tab end to end under Robolectric. Two finished rounds are seeded through
 * shared helpers, and the test then audits one, exports one through the share chooser and resumes
 * one. Every step goes through the click helper so the UI settles first. The steps must run in
 * this order: resuming removes the Skins row, and the second Resume then meets an active round.
 */
package com.example.meshgolf.ui

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.meshgolf.MainActivity
import com.example.meshgolf.appRounds
import com.example.meshgolf.data.RoundCodec
import com.example.meshgolf.model.GameMode
import com.example.meshgolf.openTab
import com.example.meshgolf.seedRound
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Clicks the index-th node with this text, then waits for idle so recomposition and any
     * effects of the click finish before the next lookup.
     */
    private fun click(text: String, index: Int = 0) {
        compose.onAllNodesWithText(text)[index].performClick()
        compose.waitForIdle()
    }

    @Test
    fun historyListsAuditsExportsAndResumesFinishedRounds() {
        seedRound(GameMode.STROKE, finish = true)
        // With fresh = false both seeded rounds end up in history, as the two mode labels checked
        // below show; the destructured pair names the two entries.
        val (skins, stroke) = seedRound(GameMode.SKINS, finish = true, fresh = false).history()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.openTab("History")
            compose.onNodeWithText("Skins").assertExists()
            compose.onNodeWithText("Stroke").assertExists()
            click("Audit")
            listOf("Round marked completed", "closest to pin updated", "Score set: hole 9 = 4")
                .forEach { compose.onAllNodesWithText(it).onFirst().assertExists() }
            click("Close")

            // Index 1 picks the second Export button, which belongs to the Stroke round, as the
            // decode check confirms; the exported text rides in the chooser's wrapped intent as
            // EXTRA_TEXT.
            click("Export", 1)
            lateinit var chooser: Intent
            scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertEquals(stroke, RoundCodec.decode(text))

            // The first Resume makes Skins the current round and drops its row; the second finds
            // an active round, so it only shows a toast and history keeps just Stroke.
            click("Resume")
            assertEquals(skins.roundId, appRounds().loadCurrent()?.roundId)
            compose.onAllNodesWithText("Skins").assertCountEquals(0)
            click("Resume")
            assertEquals("Finish the active round before resuming another", ShadowToast.getTextOfLatestToast())
            assertEquals(listOf(stroke), appRounds().loadHistory())
        }
    }
}
