/*
 * Renders one card per hole with par and yards fields, and reports each edit through onChange with
 * the hole's index and an updated copy of its HoleInput. The caller owns the list and must pass
 * the new state back in, or the fields will not change. buildCustomHoles then turns the edited
 * strings into Hole objects numbered from 1.
 */
package com.example.meshgolf.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.meshgolf.model.Hole

@Composable
internal fun CustomCourseEditor(holes: List<HoleInput>, onChange: (Int, HoleInput) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Hole details", style = MaterialTheme.typography.titleMedium)
        Text("Set par and yardage for every hole.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The index i is the list position that is passed to onChange, and the label shows i + 1,
        // so the first hole reads "1".
        holes.forEachIndexed { i, hole ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
                Row(
                    Modifier.fillMaxWidth().padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed width keeps the fields lined up across rows, whether the hole
                    // number has one digit or two.
                    Text("${i + 1}", Modifier.width(28.dp), style = MaterialTheme.typography.titleMedium)
                    // Par accepts a single digit, yardage up to four digits
                    OutlinedTextField(
                        hole.par,
                        { onChange(i, hole.copy(par = it.filter(Char::isDigit).take(1))) },
                        Modifier.weight(.75f),
                        label = { Text("Par") },
                        singleLine = true,
                    )
                    // Non-digits are dropped before truncating, so pasting "1,250 yd" yields
                    // "1250".
                    OutlinedTextField(
                        hole.yards,
                        { onChange(i, hole.copy(yards = it.filter(Char::isDigit).take(4))) },
                        Modifier.weight(1.25f),
                        label = { Text("Yards") },
                        singleLine = true,
                    )
                }
            }
        }
    }
}

/**
 * Every par and yards string must hold digits, because toInt throws on an empty one. The hole
 * number and the last argument both get i + 1, so the third entry becomes hole 3.
 */
internal fun buildCustomHoles(values: List<HoleInput>): List<Hole> =
    values.mapIndexed { i, hole -> Hole(i + 1, hole.par.toInt(), hole.yards.toInt(), i + 1) }
