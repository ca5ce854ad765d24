/*
 * Represents an immutable round: a course, players with unique ids, and for each player id a map
 * from hole number to strokes. Updates and clears check the player and hole, then return a new
 * copy and leave the receiver unchanged. Leaderboard computation is handed to Leaderboard.
 */
package com.example.meshgolf.model

/**
 * The state of a golf round: the course, its players and each player's strokes per hole.
 */
data class GolfRound(
    val course: Course,
    val players: List<Player>,
    private val scores: Map<String, Map<Int, Int>> = emptyMap(),
) {
    init {
        require(players.isNotEmpty()) { "A round needs at least one player" }
        require(players.map { it.id }.distinct().size == players.size) { "Player ids must be unique" }
        // Every score key must name a listed player, but players may have no scores at all.
        require(scores.keys.all { playerId -> players.any { it.id == playerId } }) { "Scores contain an unknown player" }
    }

    /**
     * Returns null for an unknown player and for an unscored hole alike, without checking either.
     */
    fun score(playerId: String, holeNumber: Int): Int? = scores[playerId]?.get(holeNumber)

    fun scoresFor(playerId: String): Map<Int, Int> {
        requirePlayer(playerId)
        return scores[playerId].orEmpty().toMap()
    }

    fun updateScore(playerId: String, holeNumber: Int, strokes: Int): GolfRound {
        requirePlayer(playerId)
        require(holeNumber in 1..course.holes.size) { "Invalid hole number: $holeNumber" }
        require(strokes in 1..20) { "Strokes must be between 1 and 20" }

        // Adding the pair replaces any earlier value for that hole, so {3=5} plus (3 to 4) gives
        // {3=4}.
        val playerScores = scores[playerId].orEmpty() + (holeNumber to strokes)
        return copy(scores = scores + (playerId to playerScores))
    }

    fun clearScore(playerId: String, holeNumber: Int): GolfRound {
        requirePlayer(playerId)
        require(holeNumber in 1..course.holes.size) { "Invalid hole number: $holeNumber" }

        val remaining = scores[playerId].orEmpty() - holeNumber
        // The player's entry is dropped once no holes remain, so clearing never leaves an empty
        // inner map.
        val updatedScores = if (remaining.isEmpty()) scores - playerId else scores + (playerId to remaining)
        return copy(scores = updatedScores)
    }

    fun leaderboard(): List<LeaderboardEntry> = Leaderboard.calculate(this)

    private fun requirePlayer(playerId: String) {
        require(players.any { it.id == playerId }) { "Unknown player: $playerId" }
    }

    companion object {
        fun conceptRound(): GolfRound = GolfRound(
            course = ConceptCourse.course,
            players = ConceptPlayers.friends,
        )
    }
}
