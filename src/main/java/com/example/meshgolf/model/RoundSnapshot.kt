package com.example.meshgolf.model

data class RoundSnapshot(
    val roundId: String,
    val course: Course,
    val players: List<Player>,
    val gameMode: GameMode,
    val status: RoundStatus = RoundStatus.ACTIVE,
    val currentHole: Int = 1,
    val scores: Map<ScoreKey, Int> = emptyMap(),
    val ballPositions: Map<ScoreKey, BallPosition> = emptyMap(),
    val sideContests: Map<String, SideContest> = emptyMap(),
    val auditHistory: List<RoundEvent> = emptyList(),
    val fieldVersions: Map<String, EventStamp> = emptyMap(),
) {
    /**
     * These checks also run on every copy(), so an update that breaks one throws
     * IllegalArgumentException.
     */
    init {
        require(roundId.isNotBlank()) { "Round id cannot be blank" }
        require(players.isNotEmpty()) { "A round needs at least one player" }
        require(players.map(Player::id).distinct().size == players.size) {
            "Player ids must be unique"
        }
        // A course with no holes leaves this range empty, so such a snapshot can never be built.
        require(currentHole in 1..course.holes.size) { "Current hole is invalid" }
        require(scores.keys.all(::validKey)) { "Scores contain an unknown player or hole" }
        require(scores.values.all { it in 1..20 }) { "Scores must be between 1 and 20" }
    }

    /**
     * An empty audit history yields 0.
     */
    val latestLogicalClock: Long
        get() = auditHistory.maxOfOrNull(RoundEvent::logicalClock) ?: 0L

    val isComplete: Boolean
        get() = status == RoundStatus.COMPLETED

    /**
     * Returns the recorded score for the player on the hole, or null if there is none.
     */
    fun score(playerId: String, holeNumber: Int): Int? =
        scores[ScoreKey(playerId, holeNumber)]

    /**
     * Keys are hole numbers; an unknown player gets an empty map.
     */
    fun scoresFor(playerId: String): Map<Int, Int> =
        scores
            .filterKeys { it.playerId == playerId }
            .mapKeys { (scoreKey, _) -> scoreKey.holeNumber }

    /**
     * Calculates the results of this snapshot for its game mode.
     */
    fun results(): RoundResults = GameScoring.calculate(this)

    /**
     * Returns the player ids that have the honor on the given hole.
     */
    fun honorsPlayerIds(holeNumber: Int = currentHole): List<String> =
        RoundPlayOrder.honors(this, holeNumber)

    /**
     * Returns the player ids ordered by who is away on the given hole.
     */
    fun whoIsAwayPlayerIds(holeNumber: Int = currentHole): List<String> =
        RoundPlayOrder.whoIsAway(this, holeNumber)

    /**
     * Holes are numbered from 1 up to the course's hole count.
     */
    private fun validKey(key: ScoreKey): Boolean =
        players.any { it.id == key.playerId } &&
            key.holeNumber in 1..course.holes.size
}
