/*
 * Drives MainActivity under Robolectric and checks the Play, Leaders and History screens by
 * clicking tagged or labelled nodes and then asserting the text shown. The Compose rule sets no
 * content of its own. Each test first launches the activity through ActivityScenario, so the
 * rule's finders see that activity's UI, and closes it with use. The startRound and openTab
 * helpers on the rule move between screens.
 */
package com.example.meshgolf

import android.os.VibratorManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A tall screen keeps every row of the Play list composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class PlayRoundTest {
    /**
     * An empty rule finds nodes only after a test has launched an activity, so every finder call
     * must come inside the launch block.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * onNodeWithTag must match exactly one node, so the tag has to be unique on the current screen
     * for each of the repeated clicks.
     */
    private fun tap(tag: String, times: Int = 1) = repeat(times) { compose.onNodeWithTag(tag).performClick() }
    /**
     * By default the text must match the whole node text, so "+1" does not match "+1 through 2".
     * The assertion fails when no node, or more than one node, has this text.
     */
    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    @Test
    fun playsARoundOnANineHoleCourse() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Club Front 9 · 9").performClick()
            compose.startRound()
            shows("Hole 1 · Par 4 · 388 yards")
            compose.onNodeWithTag("hole_10").assertDoesNotExist()
            // A hole with no score shows a dash, not zero.
            compose.onNodeWithTag("score_Y").assertTextEquals("–")
            tap("increase_Y", 5); tap("increase_F", 4)
            tap("hole_2")
            // Friend took the lower score on hole 1 (4 against 5), so Friend has the honor on hole
            // 2.
            shows("Hole 2 · Par 4 · 421 yards"); shows("Honors: Friend")
            tap("increase_Y", 4); tap("increase_F", 3)
            shows("+1 through 2"); shows("-1 through 2")
            compose.openTab("Leaders")
            shows("+1"); shows("-1")
            compose.openTab("Play")
            // Once hole 2 is cleared, Friend has only the par 4 on hole 1, which is even.
            tap("clear_F")
            compose.onNodeWithTag("score_F").assertTextEquals("–")
            shows("E through 2")
            tap("edit_F")
            compose.onNodeWithTag("name_field").performTextReplacement("Pal")
            compose.onNodeWithText("Save player").performClick()
            // No ball has been placed yet, so the player away follows the honor, which the renamed
            // player still holds.
            shows("Away: Pal")
            compose.onNodeWithTag("meters_Y").performTextInput("150")
            // Setting a ball at 150 meters makes You the farthest ball, so the away marker moves
            // to You.
            tap("set_meters_Y")
            shows("Away: You")
            tap("CLOSEST_TO_PIN_P")
            tap("edit_Y")
            compose.onNodeWithTag("name_field").performTextReplacement(" ")
            // A name that is only a space keeps the save button disabled.
            compose.onNodeWithText("Save player").assertIsNotEnabled()
            compose.onNodeWithTag("name_field").performTextReplacement("Zed")
            compose.onNodeWithTag("handicap_field").performTextReplacement("60")
            compose.onNodeWithText("Save player").assertIsNotEnabled().performClick()
            compose.openTab("Leaders")
            shows("You"); shows("Pal"); shows("Hole 2 · closest to pin: Pal")
            compose.onNodeWithText("Zed").assertDoesNotExist()
        }
    }

    /**
     * After Finish round, the Play screen offers a new round and History lists the finished round
     * with a Resume action.
     */
    @Test
    fun finishMovesTheRoundToHistory() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.startRound()
            compose.onNodeWithText("Finish round").performClick()
            shows("New round")
            compose.openTab("History")
            shows("Resume")
        }
    }

    /**
     * FORE first asks for confirmation. Cancel must leave no vibration and no toast. Confirming
     * vibrates and shows a toast saying that the alert stayed on this device, because no mesh
     * session was started.
     */
    @Test
    fun foreAsksThenVibratesAndToasts() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.startRound()
            // The test reads the default vibrator through VibratorManager, so shadowOf can report
            // whether it is vibrating.
            val vibrator = ApplicationProvider.getApplicationContext<android.content.Context>()
                .getSystemService(VibratorManager::class.java).defaultVibrator
            compose.onNodeWithText("FORE").performClick()
            compose.onNodeWithText("Cancel").performClick()
            assertFalse(shadowOf(vibrator).isVibrating)
            assertNull(ShadowToast.getLatestToast())
            compose.onNodeWithText("FORE").performClick()
            compose.onNodeWithText("Send FORE").performClick()
            assertTrue(shadowOf(vibrator).isVibrating)
            assertEquals("Local FORE alert — start a mesh session to relay it", ShadowToast.getTextOfLatestToast())
        }
    }
}
