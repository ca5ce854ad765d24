/*
 * Renders one player's card for a single hole: an initials badge, the name with a running to-par
 * line, and minus and plus buttons around the stroke count. The card only reads the score from
 * player.scores at holeIndex. Each button works out a clamped new value and passes it to
 * onScoreChange, so the caller must update the PlayerScore before the new number shows. Test tags
 * built from player.initials identify the card, the score text and both buttons.
 */
package com.example.meshgolf.ui.scorecard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun PlayerScoreCard(
    player: PlayerScore,
    holeIndex: Int,
    onScoreChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    pars: List<Int> = CoursePars
) {
    // holeIndex is zero-based and must lie within player.scores; a null entry marks a hole with no
    // strokes yet.
    val score = player.scores[holeIndex]

    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("player_${player.initials}"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = player.initials,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold
                )
            }

            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = player.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // holeIndex + 1 turns the index into a hole count, so holeIndex 2 passes 3 to
                // toPar and reads "through 3".
                Text(
                    text = "${formatToPar(player.toPar(holeIndex + 1, pars))} through ${holeIndex + 1}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Strokes per hole are kept between 1 and 12.
            val onDecrease = remember(onScoreChange, score) {
                { onScoreChange(((score ?: 0) - 1).coerceAtLeast(1)) }
            }
            // Each lambda is remembered keyed on onScoreChange and score, so it always captures
            // the current score; with null, (0 - 1) is raised to 1, so a first tap on an empty
            // hole records 1, and a score of 1 stays 1.
            ScoreButton(
                icon = Icons.Rounded.Remove,
                description = "Decrease ${player.name} score",
                onClick = onDecrease,
                tag = "decrease_${player.initials}"
            )
            // A null score shows a dash instead of a number.
            Text(
                text = score?.toString() ?: "–",
                modifier = Modifier.testTag("score_${player.initials}"),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            // With null, 0 + 1 gives 1, so either button starts an empty hole at 1; a score of 12
            // stays 12.
            val onIncrease = remember(onScoreChange, score) {
                { onScoreChange(((score ?: 0) + 1).coerceAtMost(12)) }
            }
            ScoreButton(
                icon = Icons.Rounded.Add,
                description = "Increase ${player.name} score",
                onClick = onIncrease,
                tag = "increase_${player.initials}"
            )
        }
    }
}

/**
 * Draws a 44 dp circular icon button whose description is the icon's accessibility text and whose
 * tag lets tests find it.
 */
@Composable
private fun ScoreButton(
    icon: ImageVector,
    description: String,
    tag: String,
    onClick: () -> Unit
) {
    IconButton(
        modifier = Modifier
            .size(44.dp)
            .testTag(tag)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh, CircleShape),
        onClick = onClick
    ) {
        Icon(imageVector = icon, contentDescription = description)
    }
}
