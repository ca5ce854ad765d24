/*
 * Renders the leaderboard for a golf round, preferring the active round and falling back to the
 * latest finished one. LeaderboardScreen computes the round's results once and lays them out as a
 * header, one StandingCard per standing and, when present, a side-contest card. The private
 * helpers turn each standing into a score string suited to the game mode.
 */
package com.example.meshgolf.ui.leaderboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.meshgolf.model.GameMode
import com.example.meshgolf.model.GameStanding
import com.example.meshgolf.model.RoundSnapshot
import com.example.meshgolf.ui.components.MeshScreenScaffold

@Composable
fun LeaderboardScreen(active: RoundSnapshot?, latest: RoundSnapshot?, onFore: () -> Unit) {
    // The active round wins whenever both exist; the title follows the same choice, so finished
    // results are labeled as such only when nothing is live.
    val round = active ?: latest
    val title = if (active != null) "Live leaderboard" else "Latest results"
    MeshScreenScaffold(title, onFore) { padding ->
        if (round == null) {
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Text("Start a round to see standings")
            }
            // Leaves the scaffold content lambda early, so the list is never built without a
            // round.
            return@MeshScreenScaffold
        }
        // results() is called once per composition and shared by the header and every card, so all
        // rows read the same computed standings.
        val results = round.results()
        LazyColumn(
            modifier = Modifier.fillMaxSize().consumeWindowInsets(padding),
            contentPadding = PaddingValues(start = 16.dp, top = padding.calculateTopPadding() + 8.dp, end = 16.dp, bottom = padding.calculateBottomPadding() + 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text("${round.course.name} · ${results.gameMode.label()}", style = MaterialTheme.typography.titleLarge)
                Text(
                    "${results.holesWithCompleteResults}/${round.course.holes.size} holes complete for everyone",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Keys must be unique in a LazyColumn, so standings are keyed by id: two players may
            // share a label. Keying by id keeps each card's state tied to its player when ranks
            // reorder.
            items(results.standings, key = { it.id }) { standing -> StandingCard(standing, results.gameMode) }
            if (round.sideContests.isNotEmpty()) {
                item { ContestResults(round) }
            }
        }
    }
}

@Composable
private fun StandingCard(value: GameStanding, mode: GameMode) {
    // Every standing with rank 1 gets the highlighted container color and, below, a trophy icon in
    // place of its rank number.
    Card(colors = CardDefaults.cardColors(containerColor = if (value.rank == 1) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (value.rank == 1) Icon(Icons.Rounded.EmojiEvents, "Leader")
            else Text(value.rank.toString(), style = MaterialTheme.typography.titleLarge)
            Column(Modifier.weight(1f)) {
                Text(value.label, style = MaterialTheme.typography.titleMedium)
                Text("${value.holesCompleted} holes entered", style = MaterialTheme.typography.bodySmall)
            }
            Text(result(value, mode), style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
private fun ContestResults(round: RoundSnapshot) {
    // Maps player id to display name so winners can be looked up; an id with no matching player
    // shows as "Unclaimed".
    val players = round.players.associate { it.id to it.displayName }
    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Side contests", style = MaterialTheme.typography.titleMedium)
            // Contests come from a map's values, so they are sorted by hole number to give a
            // stable, course-ordered list.
            round.sideContests.values.sortedBy { it.holeNumber }.forEach { contest ->
                Text(
                    "Hole ${contest.holeNumber} · ${contest.type.name.lowercase().replace('_', ' ')}: ${players[contest.winnerPlayerId] ?: "Unclaimed"}"
                )
            }
        }
    }
}

private fun result(standing: GameStanding, mode: GameMode) = when (mode) {
    // Points are a Double, and clean() drops a whole number's ".0" before " pts" is appended.
    GameMode.STABLEFORD, GameMode.MATCH_PLAY -> "${standing.points.clean()} pts"
    GameMode.SKINS -> "${standing.skins} skins"
    GameMode.NASSAU -> "${standing.frontNineResult}/${standing.backNineResult}/${standing.overallResult}"
    else -> "${if (standing.netToPar > 0) "+" else ""}${standing.netToPar}"
}

/**
 * A value with no fractional part prints as an integer, so 2.0 shows "2" but 2.5 stays "2.5".
 */
private fun Double.clean() = if (this % 1.0 == 0.0) toInt().toString() else toString()
/**
 * MATCH_PLAY becomes "Match play".
 */
private fun GameMode.label() = name.lowercase().replace('_', ' ').replaceFirstChar(Char::uppercase)
