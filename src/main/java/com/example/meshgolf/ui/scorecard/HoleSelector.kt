/*
 * Renders a horizontally scrollable row of round buttons, one per entry in pars, and reports taps
 * through onHoleSelected. Selection is not stored here: the caller passes selectedHole and must
 * feed the tapped index back in for the highlight to move.
 */
package com.example.meshgolf.ui.scorecard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * selectedHole is compared against zero-based indices, so a value outside pars.indices, such as
 * -1, highlights no button.
 */
@Composable
fun HoleSelector(
    selectedHole: Int,
    onHoleSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    pars: List<Int> = CoursePars,
) {
    // Scrolling lets a row wider than the screen, such as the default 18 holes, stay reachable,
    // and the remembered state keeps the position across recompositions.
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One button per pars entry. Hole indices are zero-based, while labels and test tags
        // add one, so index 0 shows "1" and is tagged "hole_1".
        pars.indices.forEach { index ->
            OutlinedButton(
                onClick = { onHoleSelected(index) },
                modifier = Modifier.testTag("hole_${index + 1}"),
                shape = CircleShape,
                colors = if (selectedHole == index) {
                    ButtonDefaults.buttonColors()
                } else {
                    ButtonDefaults.outlinedButtonColors()
                },
                border = BorderStroke(
                    width = 1.dp,
                    color = if (selectedHole == index) {
                        // The selected button's border takes the filled container color so the
                        // outline blends into its fill.
                        ButtonDefaults.buttonColors().containerColor
                    } else {
                        ButtonDefaults.outlinedButtonColors().contentColor
                    },
                ),
                contentPadding = ButtonDefaults.TextButtonContentPadding,
            ) {
                Text((index + 1).toString())
            }
        }
    }
}
