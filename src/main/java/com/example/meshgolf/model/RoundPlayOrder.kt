package com.example.meshgolf.model

/** Read-only honors and play-from-farthest helpers for the shared round state. */
object RoundPlayOrder {

    /**
     * Return the players with the lowest score on the previous hole, or every player in
     * round order on the first hole or when no score was recorded there.
     */
    fun honors(round: RoundSnapshot, holeNumber: Int): List<String> {
        require(holeNumber in 1..round.course.holes.size) { "Invalid hole" }
        if (holeNumber == 1) return round.players.map { it.id }
        // Players with no score on the previous hole are left out, so honors can name only part of
        // the round.
        val relevant = round.players.mapNotNull { player ->
            round.score(player.id, holeNumber - 1)?.let { player.id to it }
        }
        if (relevant.isEmpty()) return round.players.map { it.id }
        val best = relevant.minOf { it.second }
        // Ties all share honors and keep round order.
        return relevant.filter { it.second == best }.map { it.first }
    }

    /** Return the sorted ids of the players farthest from the pin, falling back to honors. */
    fun whoIsAway(round: RoundSnapshot, holeNumber: Int): List<String> {
        require(holeNumber in 1..round.course.holes.size) { "Invalid hole" }
        val ballsForHole = round.ballPositions.values.filter { it.holeNumber == holeNumber }
        if (ballsForHole.isEmpty()) return honors(round, holeNumber)
        val farthest = ballsForHole.maxOf { it.distanceToPinMeters }
        return ballsForHole
            .filter { it.distanceToPinMeters == farthest }
            .map { it.playerId }
            .sorted()
    }
}
