/*
 * Checks the Leaders tab for every game mode in expected. Each pass seeds a live round of that
 * mode, recreates the activity and counts how often each figure and the trophy icon appear,
 * because tied players show the same text. After the last mode it seeds a finished Skins round,
 * and the tab then shows the Latest results heading instead.
 */
package com.example.meshgolf.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.example.meshgolf.MainActivity
import com.example.meshgolf.model.GameMode
import com.example.meshgolf.model.GameMode.BEST_BALL
import com.example.meshgolf.model.GameMode.MATCH_PLAY
import com.example.meshgolf.model.GameMode.NASSAU
import com.example.meshgolf.model.GameMode.SCRAMBLE
import com.example.meshgolf.model.GameMode.SKINS
import com.example.meshgolf.model.GameMode.STABLEFORD
import com.example.meshgolf.model.GameMode.STROKE
import com.example.meshgolf.openTab
import com.example.meshgolf.seedRound
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class LeaderboardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Each mode's figures for seedRound's scores, and how many share rank 1 (the trophy). */
    private val expected: Map<GameMode, Pair<List<String>, Int>> = mapOf(
        STROKE to (listOf("-1", "-1", "0") to 2),
        STABLEFORD to (listOf("19 pts", "19 pts", "18 pts") to 2),
        MATCH_PLAY to (listOf("9 pts", "9 pts", "9 pts") to 2),
        SKINS to (listOf("1 skins", "0 skins", "0 skins") to 1),
        SCRAMBLE to (listOf("-1", "-1") to 2),
        BEST_BALL to (listOf("-2", "-1") to 1),
        NASSAU to (listOf("1/0/1", "0/0/0") to 1),
    )

    @Test
    fun leadersShowEachModesFigureSharedRanksAndContestsElseTheLatestFinished() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.openTab("Leaders")
            // Rounds are seeded only once Leaders is open (it stays so across recreate); Play is another helper's.
            expected.forEach { (mode, figures) ->
                seedRound(mode)
                // Recreating rebuilds the activity with Leaders still selected, so the screen
                // shows the round just seeded.
                scenario.recreate()
                compose.onNodeWithText("Live leaderboard").assertExists()
                // Counts are compared per distinct figure: STROKE's -1, -1, 0 means exactly two
                // nodes read -1 and one reads 0.
                figures.first.groupingBy { it }.eachCount().forEach { (figure, count) ->
                    compose.onAllNodesWithText(figure).assertCountEquals(count)
                }
                // The Leader description marks each player tied for rank 1: two for STROKE, one
                // for SKINS.
                compose.onAllNodesWithContentDescription("Leader").assertCountEquals(figures.second)
                compose.onNodeWithText("Hole 3 · closest to pin: Cat").assertExists()
            }
            // These run after the loop, when NASSAU, the last entry since mapOf keeps insertion
            // order, is the seeded mode on screen.
            compose.onNodeWithText("Red").assertExists()
            compose.onAllNodesWithText("2").assertCountEquals(1)
            // Once a finished round is seeded, the heading becomes Latest results and the text 2
            // appears twice instead of once.
            seedRound(SKINS, finish = true)
            scenario.recreate()
            compose.onNodeWithText("Latest results").assertExists()
            compose.onAllNodesWithText("2").assertCountEquals(2)
        }
    }
}
