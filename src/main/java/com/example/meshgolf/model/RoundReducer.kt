/*
 * Builds a round's state from its event log. reduce validates one event and adds it to a history
 * that stays sorted by logical clock and then event id. It applies the event's change only when
 * the event's stamp is newer than the last accepted stamp for the same field key. merge sends a
 * batch through reduce, skipping event ids already in the history or repeated in the batch, and
 * puts any RoundCreated first so a null snapshot can be started. Set and clear events for the same
 * score or contest share one field key, so they compete on a single version.
 */
package com.example.meshgolf.model

/** Deterministic, idempotent reduction and merge of the shared round audit log. */
object RoundReducer {

    /**
     * Equal logical clocks are ordered by event id, so the sorted history does not depend on the
     * order in which events arrive.
     */
    private val eventComparator = compareBy<RoundEvent>({ it.logicalClock }, { it.eventId })

    /**
     * Apply one event to a snapshot. Duplicate events are ignored; events older than the
     * field's current version are only added to the audit history.
     */
    fun reduce(snapshot: RoundSnapshot?, event: RoundEvent): RoundSnapshot {
        // With no snapshot, only a valid RoundCreated can start the round, and its stamp becomes
        // the version of the "round" field.
        if (snapshot == null) {
            require(event is RoundCreated) { "The first event must create the round" }
            validateCreated(event)
            return RoundSnapshot(
                roundId = event.roundId,
                course = event.course,
                players = event.players,
                gameMode = event.gameMode,
                fieldVersions = mapOf("round" to event.stamp),
                auditHistory = listOf(event),
            )
        }
        require(event.roundId == snapshot.roundId) { "Event belongs to a different round" }
        // This runs before the RoundCreated rejection below, so a replayed creation event returns
        // the snapshot unchanged instead of throwing.
        if (snapshot.auditHistory.any { it.eventId == event.eventId }) return snapshot
        require(event !is RoundCreated) { "Round is already created" }
        validate(snapshot, event)

        val withHistory = snapshot.copy(
            auditHistory = (snapshot.auditHistory + event).sortedWith(eventComparator),
        )
        val field = fieldKey(event)
        val lastVersion = withHistory.fieldVersions[field]
        // An event whose stamp is not newer is kept in the history but has no effect. For example,
        // if score:p1:3 was last accepted at stamp 5, a ScoreCleared for that cell stamped 4 or 5
        // is only recorded.
        if (lastVersion != null && event.stamp <= lastVersion) return withHistory
        return applyAccepted(withHistory, event).copy(
            fieldVersions = withHistory.fieldVersions + (field to event.stamp),
        )
    }

    /** Merge repeated, unordered sync content into one deterministic reduced state. */
    fun merge(snapshot: RoundSnapshot?, events: Iterable<RoundEvent>): RoundSnapshot? {
        var current = snapshot
        // add returns false for an id already seen, so the filter drops both events already in the
        // history and later repeats within this batch.
        val seen = snapshot?.auditHistory?.mapTo(mutableSetOf()) { it.eventId } ?: mutableSetOf()
        events
            .filter { seen.add(it.eventId) }
            .sortedWith(compareBy<RoundEvent> { it !is RoundCreated }.then(eventComparator))
            .forEach { event -> current = reduce(current, event) }
        return current
    }

    /**
     * Reached only after validation and the version check have passed, so the ids and holes used
     * here are known to be valid.
     */
    private fun applyAccepted(snapshot: RoundSnapshot, event: RoundEvent): RoundSnapshot = when (event) {
        is PlayerUpdated -> snapshot.copy(
            players = snapshot.players.map { if (it.id == event.player.id) event.player else it },
        )
        is ScoreSet -> snapshot.copy(scores = snapshot.scores + (key(event) to event.strokes))
        is ScoreCleared -> snapshot.copy(scores = snapshot.scores - key(event))
        is BallPositionSet -> snapshot.copy(
            ballPositions = snapshot.ballPositions + (
                key(event) to BallPosition(event.playerId, event.holeNumber, event.distanceToPinMeters)
                ),
        )
        is CurrentHoleSet -> snapshot.copy(currentHole = event.holeNumber)
        is SideContestSet -> snapshot.copy(
            sideContests = snapshot.sideContests +
                (contestKey(event.contest.type, event.contest.holeNumber) to event.contest),
        )
        is SideContestCleared -> snapshot.copy(
            sideContests = snapshot.sideContests - contestKey(event.type, event.holeNumber),
        )
        is RoundStatusSet -> snapshot.copy(status = event.status)
        is RoundCreated -> error("Creation was handled before mutation")
    }

    /**
     * Player ids must be non-empty and distinct, because later events find players by id.
     */
    private fun validateCreated(event: RoundCreated) {
        require(event.roundId.isNotBlank()) { "Round id cannot be blank" }
        require(event.actorId.isNotBlank()) { "Actor id cannot be blank" }
        require(event.players.isNotEmpty()) { "A round needs at least one player" }
        require(event.players.map { it.id }.distinct().size == event.players.size) {
            "Player ids must be unique"
        }
    }

    private fun validate(snapshot: RoundSnapshot, event: RoundEvent) {
        require(event.actorId.isNotBlank()) { "Actor id cannot be blank" }
        when (event) {
            is PlayerUpdated -> requirePlayer(snapshot, event.player.id)
            is ScoreSet -> {
                requireKey(snapshot, event.playerId, event.holeNumber)
                // A ScoreSet outside 1..20 strokes throws, and the event is then not recorded in
                // the history.
                require(event.strokes in 1..20) {
                    "Strokes must be between 1 and 20"
                }
            }
            is ScoreCleared -> requireKey(snapshot, event.playerId, event.holeNumber)
            is BallPositionSet -> {
                requireKey(snapshot, event.playerId, event.holeNumber)
                require(event.distanceToPinMeters >= 0) { "Distance cannot be negative" }
            }
            is CurrentHoleSet -> require(event.holeNumber in 1..snapshot.course.holes.size) { "Invalid hole" }
            is SideContestSet -> {
                require(event.contest.holeNumber in 1..snapshot.course.holes.size) { "Invalid contest hole" }
                event.contest.winnerPlayerId?.let { requirePlayer(snapshot, it) }
            }
            is SideContestCleared -> require(event.holeNumber in 1..snapshot.course.holes.size) {
                "Invalid contest hole"
            }
            is RoundStatusSet -> Unit
            is RoundCreated -> error("Round is already created")
        }
    }

    private fun requireKey(snapshot: RoundSnapshot, playerId: String, holeNumber: Int) {
        requirePlayer(snapshot, playerId)
        // Holes are numbered from 1, so the upper bound is the course's hole count.
        require(holeNumber in 1..snapshot.course.holes.size) { "Invalid hole: $holeNumber" }
    }

    private fun requirePlayer(snapshot: RoundSnapshot, playerId: String) {
        require(snapshot.players.any { it.id == playerId }) { "Unknown player: $playerId" }
    }

    /**
     * ScoreSet and ScoreCleared map to the same key, and so do SideContestSet and
     * SideContestCleared, so whichever has the newer stamp wins.
     */
    private fun fieldKey(event: RoundEvent): String = when (event) {
        is PlayerUpdated -> "player:${event.player.id}"
        is ScoreSet -> "score:${event.playerId}:${event.holeNumber}"
        is ScoreCleared -> "score:${event.playerId}:${event.holeNumber}"
        is BallPositionSet -> "ball:${event.playerId}:${event.holeNumber}"
        is CurrentHoleSet -> "current-hole"
        is SideContestSet -> "contest:${event.contest.type}:${event.contest.holeNumber}"
        is SideContestCleared -> "contest:${event.type}:${event.holeNumber}"
        is RoundStatusSet -> "status"
        is RoundCreated -> "round"
    }

    private fun key(event: ScoreSet) = ScoreKey(event.playerId, event.holeNumber)

    private fun key(event: ScoreCleared) = ScoreKey(event.playerId, event.holeNumber)

    /**
     * Ball positions are keyed by the ScoreKey type, one entry per player and hole.
     */
    private fun key(event: BallPositionSet) = ScoreKey(event.playerId, event.holeNumber)

    /**
     * Joins the enum constant name and the hole number with a colon, giving one contest entry per
     * type and hole.
     */
    internal fun contestKey(type: ContestType, hole: Int): String = "${type.name}:$hole"
}
