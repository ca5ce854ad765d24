/*
 * Shows finished rounds as a list, each row offering audit, export and resume, with a centred
 * placeholder when the list is empty. The only local state is the round whose audit is open. The
 * Audit button sets it, and the dialog's dismiss callback clears it. AuditDialog lists that
 * round's events newest first, turning each into text through description(). Export and resume are
 * passed back to the caller by round id.
 */
package com.example.meshgolf.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.meshgolf.model.BallPositionSet
import com.example.meshgolf.model.CurrentHoleSet
import com.example.meshgolf.model.GameMode
import com.example.meshgolf.model.PlayerUpdated
import com.example.meshgolf.model.RoundCreated
import com.example.meshgolf.model.RoundEvent
import com.example.meshgolf.model.RoundSnapshot
import com.example.meshgolf.model.RoundStatusSet
import com.example.meshgolf.model.ScoreCleared
import com.example.meshgolf.model.ScoreSet
import com.example.meshgolf.model.SideContestCleared
import com.example.meshgolf.model.SideContestSet
import com.example.meshgolf.ui.components.MeshScreenScaffold

/**
 * Browse finished rounds.
 */
@Composable
fun HistoryScreen(
    history: List<RoundSnapshot>,
    onResume: (roundId: String) -> Unit,
    onExport: (roundId: String) -> Unit,
) {
    // Round whose audit trail is shown in a dialog, or null when none is open.
    var audit by remember { mutableStateOf<RoundSnapshot?>(null) }

    // In the empty case the insets become plain padding. In the list case they are consumed and
    // added to contentPadding, so rows can scroll under the bars while the first and last rows
    // still stay clear of them.
    MeshScreenScaffold("Round history", {}) { insets ->
        if (history.isEmpty()) {
            Box(
                Modifier.fillMaxSize().padding(insets),
                contentAlignment = Alignment.Center,
            ) {
                Text("Finished rounds appear here")
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().consumeWindowInsets(insets),
                contentPadding =
                    PaddingValues(
                        start = 16.dp,
                        top = insets.calculateTopPadding() + 8.dp,
                        end = 16.dp,
                        bottom = insets.calculateBottomPadding() + 24.dp,
                    ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Rows are keyed by roundId, so round ids must be unique because LazyColumn
                // rejects duplicate keys.
                items(history, key = { it.roundId }) { round ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(round.gameMode.label())
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Holds the whole snapshot, so the dialog keeps showing this round's
                            // events even if history is later replaced.
                            TextButton(onClick = { audit = round }) { Text("Audit") }
                            TextButton(onClick = { onExport(round.roundId) }) { Text("Export") }
                            TextButton(onClick = { onResume(round.roundId) }) { Text("Resume") }
                        }
                    }
                }
            }
        }
    }

    // Closing the dialog, by the Close button or by dismissing, sets audit back to null, which
    // removes the dialog on the next recomposition.
    audit?.let { round ->
        AuditDialog(round) { audit = null }
    }
}

@Composable
private fun AuditDialog(round: RoundSnapshot, onDismiss: () -> Unit) {
    // The list is capped at 420dp so that long trails scroll inside the dialog. It is keyed by
    // eventId, which must be unique within one round.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = {},
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Newest events first.
                items(round.auditHistory.reversed(), key = { it.eventId }) { entry ->
                    Text(entry.description())
                }
            }
        },
    )
}

/**
 * Contest type names are lowercased and have underscores turned to spaces, so a name like
 * LONG_DRIVE reads "long drive updated". Status names are only lowercased.
 */
private fun RoundEvent.description(): String =
    when (this) {
        is RoundCreated -> "Round created"
        is PlayerUpdated -> "Updated ${player.displayName}"
        is ScoreSet -> "Score set: hole $holeNumber = $strokes"
        is ScoreCleared -> "Score cleared on hole $holeNumber"
        is BallPositionSet -> "Ball distance recorded on hole $holeNumber"
        is CurrentHoleSet -> "Moved to hole $holeNumber"
        is SideContestSet -> "${contest.type.name.lowercase().replace('_', ' ')} updated"
        is SideContestCleared -> "Side contest cleared"
        is RoundStatusSet -> "Round marked ${status.name.lowercase()}"
    }

/**
 * A name like STROKE_PLAY becomes "Stroke play": it is lowercased, underscores become spaces, and
 * then only the first character is capitalised.
 */
private fun GameMode.label(): String =
    name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
