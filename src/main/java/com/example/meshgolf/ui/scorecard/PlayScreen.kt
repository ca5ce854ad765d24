/*
 * Draws the Play tab as one scrolling list for the round's current hole: hole details with honors
 * and away order, then a block per player (score card, metres-to-pin field, clear and edit
 * buttons), a chip row per side-contest type and a Finish button. Nothing here changes the round
 * itself. Local Compose state holds only drafts: each player's edit toggle and metres text, and
 * the editor's name, handicap and team fields. Player initials become the suffix of the test tags
 * that the UI tests look up.
 */
package com.example.meshgolf.ui.scorecard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.meshgolf.model.ContestType
import com.example.meshgolf.model.Player
import com.example.meshgolf.model.RoundReducer
import com.example.meshgolf.model.RoundSnapshot
import com.example.meshgolf.model.ScoreKey
import com.example.meshgolf.model.SideContest
import com.example.meshgolf.ui.components.MeshScreenScaffold

/**
 * The Play tab of an active round, always on the round's current hole. Every control only calls
 * its callback; what the screen shows comes back in the next [round].
 */
@Composable
fun PlayScreen(
    round: RoundSnapshot,
    connectedPeers: Int,
    onScore: (String, Int, Int) -> Unit,
    onClearScore: (String, Int) -> Unit,
    onHole: (Int) -> Unit,
    onPlayer: (Player) -> Unit,
    onBallPosition: (String, Int, Double) -> Unit,
    onContest: (SideContest) -> Unit,
    onFinish: () -> Unit,
    onForeAlert: () -> Unit,
) {
    // Looks the hole up by its 1-based number; the same currentHole also picks the scores, contest
    // winners and ball positions shown below.
    val hole = round.course.hole(round.currentHole)
    // The course's own pars size the hole buttons and the to-par figures, so a 9-hole course shows
    // nine holes.
    val pars = round.course.holes.map { it.par }
    // Maps player id to display name for the honors and away lines; getValue there throws
    // NoSuchElementException if either list holds an id not found in round.players.
    val names = round.players.associate { it.id to it.displayName }
    MeshScreenScaffold(round.course.name, onForeAlert) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().consumeWindowInsets(padding),
            contentPadding = PaddingValues(start = 16.dp, top = padding.calculateTopPadding() + 8.dp, end = 16.dp, bottom = padding.calculateBottomPadding() + 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Shows the count exactly as the caller passes it in.
            item { Text("Connected phones: $connectedPeers", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // HoleSelector counts holes from 0, the round from 1.
            item { HoleSelector(round.currentHole - 1, { onHole(it + 1) }, pars = pars) }
            // All three lines sit in one list item, so they scroll as a unit; joinToString
            // separates names with ", ", and an empty id list leaves only the label.
            item {
                Text("Hole ${hole.number} · Par ${hole.par} · ${hole.yards} yards", style = MaterialTheme.typography.titleLarge)
                Text("Honors: ${round.honorsPlayerIds().joinToString { names.getValue(it) }}")
                Text("Away: ${round.whoIsAwayPlayerIds().joinToString { names.getValue(it) }}")
            }
            // Keying items by player id keeps each player's remembered state (edit toggle, metres
            // draft) with that player when the order or membership of the list changes.
            items(round.players, key = { it.id }) { player ->
                PlayerControls(round, player, pars, onScore, onClearScore, onPlayer, onBallPosition)
            }
            // One section per ContestType entry, in declaration order; the winner is read under
            // the key RoundReducer.contestKey builds from the type and current hole, so every hole
            // keeps its own winners.
            items(ContestType.entries) { type ->
                val winner = round.sideContests[RoundReducer.contestKey(type, round.currentHole)]?.winnerPlayerId
                // Turns the enum name into a label: lowercased, underscores to spaces, first
                // letter capitalised, so a name X_Y reads "X y".
                Text(type.name.lowercase().replace('_', ' ').replaceFirstChar(Char::uppercase), style = MaterialTheme.typography.titleMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the recorded winner's chip is selected, and no chip is selected while
                    // the hole has no entry; a tap reports that player as winner, even if already
                    // selected. Tags join the type name and initials, e.g. "<TYPE>_AL" for Ann
                    // Lee.
                    round.players.forEach { player ->
                        FilterChip(
                            selected = winner == player.id,
                            onClick = { onContest(SideContest(type, round.currentHole, player.id)) },
                            label = { Text(player.displayName) },
                            modifier = Modifier.testTag("${type.name}_${initials(player)}"),
                        )
                    }
                }
            }
            // Finish only calls onFinish; no confirmation is asked on this screen.
            item { Button(onClick = onFinish, modifier = Modifier.fillMaxWidth()) { Text("Finish round") } }
        }
    }
}

/**
 * One player's block. Its remembered state belongs to that player's keyed list item, so it
 * survives recomposition with a new snapshot.
 */
@Composable
private fun PlayerControls(
    round: RoundSnapshot,
    player: Player,
    pars: List<Int>,
    onScore: (String, Int, Int) -> Unit,
    onClearScore: (String, Int) -> Unit,
    onPlayer: (Player) -> Unit,
    onBallPosition: (String, Int, Double) -> Unit,
) {
    val hole = round.currentHole
    // These initials suffix every tag in the block, e.g. "meters_AL" and "clear_AL".
    val tag = initials(player)
    // Not keyed to the hole, so an open editor stays open when the hole changes and closes only on
    // another Edit tap or on Save.
    var editing by remember { mutableStateOf(false) }
    // The field starts from the recorded distance and starts over when the hole or that distance
    // changes.
    val recorded = round.ballPositions[ScoreKey(player.id, hole)]?.distanceToPinMeters
    // Example: typing "12.50" and pressing Set reports 12.5; if that changes the recorded value,
    // the next snapshot changes the key and the field is rebuilt as "12.5".
    var meters by remember(hole, recorded) { mutableStateOf(recorded?.toString().orEmpty()) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The card gets one entry per course hole in course order, so holeIndex hole - 1 marks the
        // current hole, and a score change is reported for that hole only.
        PlayerScoreCard(
            // An unscored hole stays null, so the card shows it as unscored.
            player = PlayerScore(player.displayName, tag, round.course.holes.map { round.score(player.id, it.number) }),
            holeIndex = hole - 1,
            onScoreChange = { onScore(player.id, hole, it) },
            pars = pars,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only digits and dots survive typing, so "12,5 m" becomes "125"; more than one dot
            // can still get through.
            OutlinedTextField(
                value = meters,
                onValueChange = { meters = it.filter { c -> c.isDigit() || c == '.' } },
                label = { Text("Metres to pin") },
                singleLine = true,
                modifier = Modifier.weight(1f).testTag("meters_$tag"),
            )
            // Set does nothing when the text is not a Double, e.g. empty or "1.2.3"; otherwise it
            // reports the distance for the current hole.
            TextButton(onClick = { meters.toDoubleOrNull()?.let { onBallPosition(player.id, hole, it) } }, modifier = Modifier.testTag("set_meters_$tag")) { Text("Set") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clear reports only this player's current-hole score for removal.
            TextButton(onClick = { onClearScore(player.id, hole) }, modifier = Modifier.testTag("clear_$tag")) { Text("Clear score") }
            TextButton(onClick = { editing = !editing }, modifier = Modifier.testTag("edit_$tag")) { Text("Edit player") }
        }
        // Save reports the edited player and closes the editor; closing drops the editor's drafts,
        // so reopening starts from the player's values at that time.
        if (editing) PlayerEditor(player) { onPlayer(it); editing = false }
    }
}

@Composable
private fun PlayerEditor(player: Player, onSave: (Player) -> Unit) {
    // The drafts are seeded once and not keyed to player, so an update to this player arriving
    // while the editor is open does not refresh the fields.
    var name by remember { mutableStateOf(player.displayName) }
    var handicap by remember { mutableStateOf(player.handicap.toString()) }
    var team by remember { mutableStateOf(player.teamId.orEmpty()) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().testTag("name_field"), label = { Text("Name") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only digits survive, two at most, so the field holds 0 to 99 and the 0..54 check
            // decides Save; typing "7a5" leaves "75", which keeps Save disabled.
            OutlinedTextField(handicap, { handicap = it.filter(Char::isDigit).take(2) }, Modifier.weight(1f).testTag("handicap_field"), label = { Text("Handicap") }, singleLine = true)
            OutlinedTextField(team, { team = it }, Modifier.weight(1f), label = { Text("Team") }, singleLine = true)
        }
        // Player's own checks would throw on a blank name or a handicap outside 0..54, so Save
        // stays disabled until both pass, as Start does on the setup screen.
        Button(
            onClick = { onSave(player.copy(displayName = name.trim(), handicap = handicap.toInt(), teamId = team.trim().ifBlank { null })) },
            enabled = name.isNotBlank() && handicap.toIntOrNull() in 0..54,
        ) { Text("Save player") }
    }
}

/**
 * The first letters of the first two words: "Ann Lee" gives "AL". The cards' test tags use them.
 */
private fun initials(player: Player): String =
    player.displayName.split(' ').filter(String::isNotEmpty).take(2).joinToString("") { it.take(1).uppercase() }
