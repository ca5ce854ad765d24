/*
 * Builds a round's leaderboard: each player's recorded holes give gross strokes and strokes
 * relative to those holes' par, entries are sorted, then tied entries share a rank.
 */
package com.example.meshgolf.model

object Leaderboard {
    fun calculate(round: GolfRound): List<LeaderboardEntry> {
        val unranked = round.players.map { player ->
            val holeScores = round.scoresFor(player.id)
            val gross = holeScores.values.sum()
            // Par sums only holes the player has scored, so partial rounds compare fairly.
            val par = holeScores.keys.sumOf { holeNumber -> round.course.hole(holeNumber).par }
            LeaderboardEntry(
                rank = 0,
                player = player,
                holesCompleted = holeScores.size,
                grossStrokes = gross,
                scoreToPar = gross - par
            )
        }
            .sortedWith(
                compareBy<LeaderboardEntry> { it.scoreToPar }
                    .thenByDescending { it.holesCompleted }
                    .thenBy { it.grossStrokes }
                    .thenBy { it.player.displayName }
            )

        // Entries with the same score to par and holes completed share a rank.
        var currentRank = 0
        return unranked.mapIndexed { index, entry ->
            val previous = unranked.getOrNull(index - 1)
            val startsNewRank = previous == null ||
                previous.scoreToPar != entry.scoreToPar ||
                previous.holesCompleted != entry.holesCompleted
            if (startsNewRank) {
                // Skips ranks after ties: entries at index 1 and 2 that tie both get 2, and index
                // 3 gets 4.
                currentRank = index + 1
            }
            entry.copy(rank = currentRank)
        }
    }
}
