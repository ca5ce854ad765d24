/*
 * Sets up a round on the setup screen in two passes and reads the stored round back after each.
 * The first pass uses the built-in course with Best ball. The second uses a custom nine-hole
 * course with Nassau. In each pass Start round must stay disabled after every bad entry and become
 * enabled once all fields are valid. Leaders must then open with the new round live.
 */
package com.example.meshgolf.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.meshgolf.MainActivity
import com.example.meshgolf.appRounds
import com.example.meshgolf.model.GameMode
import com.example.meshgolf.startRound
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class RoundSetupTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Replaces the text of the index-th field with this label, so repeated rows such as Par or
     * Name are reached by position.
     */
    private fun type(label: String, index: Int, text: String) =
        compose.onAllNodesWithText(label)[index].performTextReplacement(text)

    @Test
    fun startsBuiltInAndCustomRoundsWithThreePlayersAndBlocksInvalidInput() {
        val pars = listOf(4, 3, 5, 4, 4, 3, 5, 4, 3)
        for (custom in listOf(false, true)) {
            // Each pass first saves no current round and an empty history, so the app launches
            // onto setup rather than onto the round left by the previous pass.
            appRounds().save(null, emptyList())
            ActivityScenario.launch(MainActivity::class.java).use {
                // The interaction looks the button up again at each assertion, so it tracks the
                // enabled state as fields change.
                val start = compose.onNodeWithText("Start round")
                if (custom) {
                    compose.onNodeWithText("Custom").performClick()
                    compose.onNodeWithText("9 holes").performClick()
                    type("Course name", 0, "Elm Park")
                    type("Tees", 0, "Blue")
                    pars.forEachIndexed { i, par -> type("Par", i, "$par") }
                    // A par of 6 on the fifth hole disables Start; putting back 4, the value from
                    // pars, lets the stored pars match the list checked at the end.
                    type("Par", 4, "6")
                    start.assertIsNotEnabled()
                    type("Par", 4, "4")
                }
                compose.onNodeWithText(if (custom) "Nassau" else "Best ball").performClick()
                // Add player gives a third row. Its blank name keeps Start disabled until it
                // becomes Cat. Bob's handicap of 60 is refused where 54 is accepted.
                compose.onNodeWithText("Add player").performClick()
                listOf(Triple("Ann", "12", "Red"), Triple("Bob", "54", "Red"), Triple(" ", "5", "Blue"))
                    .forEachIndexed { i, (name, handicap, team) ->
                        type("Name", i, name); type("Handicap", i, handicap); type("Team", i, team)
                    }
                start.assertIsNotEnabled()
                type("Name", 2, "Cat")
                type("Handicap", 1, "60")
                start.assertIsNotEnabled()
                type("Handicap", 1, "54")
                start.assertIsEnabled()
                // With the clock held, Leaders opens before Play (another helper's screen) draws the round.
                compose.mainClock.autoAdvance = false
                compose.startRound()
                compose.onNodeWithText("Leaders").performSemanticsAction(SemanticsActions.OnClick)
                compose.mainClock.autoAdvance = true
                compose.onNodeWithText("Live leaderboard").assertExists()
            }
            // Read from storage after the activity closes: mode, players in entry order and course
            // must match what was typed, while the built-in course is checked only for 18 holes.
            val round = appRounds().loadCurrent()!!
            assertEquals(if (custom) GameMode.NASSAU else GameMode.BEST_BALL, round.gameMode)
            assertEquals(
                listOf("Ann 12 Red", "Bob 54 Red", "Cat 5 Blue"),
                round.players.map { "${it.displayName} ${it.handicap} ${it.teamId}" },
            )
            with(round.course) {
                if (custom) assertEquals(listOf("Elm Park", "Blue", pars), listOf(name, teeName, holes.map { it.par }))
                else assertEquals(18, holes.size)
            }
        }
    }
}
