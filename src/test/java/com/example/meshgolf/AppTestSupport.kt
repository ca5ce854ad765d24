package com.example.meshgolf

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode

/** Opens a tab of the app's navigation by its label. */
fun ComposeTestRule.openTab(label: String) {
    onNodeWithText(label).performClick()
    waitForIdle()
}

/** Starts a round from the setup screen as it stands (by default the 18-hole course, "You" and "Friend"). */
fun ComposeTestRule.startRound() {
    onNode(hasScrollAction()).performScrollToNode(hasText("Start round"))
    onNodeWithText("Start round").performClick()
    waitForIdle()
}
