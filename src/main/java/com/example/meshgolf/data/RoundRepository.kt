/*
 * Keeps at most one active round plus an archive of finished rounds, and turns each caller action
 * into a round event that RoundReducer folds into the next snapshot. Every public method is
 * synchronized on the repository, so the two fields change together, and the convenience setters
 * can call apply while already holding the lock. Each change ends in persist, which passes both
 * the active round and the whole history to storage in one save call. A round moves into the
 * archive when its snapshot becomes COMPLETED, and leaves it through resume or through an import
 * that leaves it unfinished.
 */
package com.example.meshgolf.data

import com.example.meshgolf.model.BallPositionSet
import com.example.meshgolf.model.ContestType
import com.example.meshgolf.model.Course
import com.example.meshgolf.model.CurrentHoleSet
import com.example.meshgolf.model.GameMode
import com.example.meshgolf.model.Player
import com.example.meshgolf.model.PlayerUpdated
import com.example.meshgolf.model.RoundCreated
import com.example.meshgolf.model.RoundEvent
import com.example.meshgolf.model.RoundReducer
import com.example.meshgolf.model.RoundSnapshot
import com.example.meshgolf.model.RoundStatus
import com.example.meshgolf.model.RoundStatusSet
import com.example.meshgolf.model.ScoreCleared
import com.example.meshgolf.model.ScoreSet
import com.example.meshgolf.model.SideContest
import com.example.meshgolf.model.SideContestCleared
import com.example.meshgolf.model.SideContestSet

/** Coordinates one active round, archived finished rounds, and durable writes. */
class RoundRepository(
    private val storage: RoundStorage,
    private val eventIds: IdSource = UuidSource(),
    private val roundIds: IdSource = UuidSource(),
) {
    // Snapshot state is immutable; every mutating operation produces a complete
    // replacement and persists it before returning.
    private var currentValue = storage.loadCurrent()
    /**
     * Both fields are read from storage once, at construction; after that, reads come only from
     * memory.
     */
    private var historyValue = storage.loadHistory()

    @Synchronized
    fun current(): RoundSnapshot? = currentValue

    /**
     * toList returns a new list, so callers never hold the field itself.
     */
    @Synchronized
    fun history(): List<RoundSnapshot> = historyValue.toList()

    @Synchronized
    fun create(
        course: Course,
        players: List<Player>,
        gameMode: GameMode,
        actorId: String,
    ): RoundSnapshot {
        // A second create fails here with IllegalArgumentException before any id is drawn or
        // anything is saved.
        require(currentValue == null) { "Finish the active round before creating another" }
        val roundId = roundIds.nextId()
        val event = RoundCreated(
            eventId = eventIds.nextId(),
            roundId = roundId,
            actorId = actorId,
            logicalClock = 1,
            course = course,
            players = players,
            gameMode = gameMode,
        )
        // The single creation event is merged into an empty state to build the first snapshot, and
        // a null result becomes an exception instead of an empty active slot.
        val created = requireNotNull(RoundReducer.merge(null, listOf(event)))
        currentValue = created
        persist()
        return created
    }

    @Synchronized
    fun apply(event: RoundEvent): RoundSnapshot {
        val round = requireNotNull(currentValue) { "There is no active round" }
        // The result goes through store, so an event that completes the round archives it at once.
        return store(RoundReducer.reduce(round, event))
    }

    @Synchronized
    fun merge(events: Iterable<RoundEvent>): RoundSnapshot {
        // Because merge may start from null, a batch that contains a creation event can open a
        // round when none is active.
        val merged = requireNotNull(RoundReducer.merge(currentValue, events)) {
            "Events did not create a round"
        }
        return store(merged)
    }

    @Synchronized
    fun setScore(actorId: String, playerId: String, holeNumber: Int, strokes: Int): RoundSnapshot {
        // Each setter stamps its event with the active round's id and a clock one above the
        // latest, so a latestLogicalClock of 7 gives 8; both lookups throw when no round is
        // active.
        return apply(ScoreSet(eventIds.nextId(), currentId(), actorId, nextClock(), playerId, holeNumber, strokes))
    }

    @Synchronized
    fun clearScore(actorId: String, playerId: String, holeNumber: Int): RoundSnapshot {
        return apply(ScoreCleared(eventIds.nextId(), currentId(), actorId, nextClock(), playerId, holeNumber))
    }

    @Synchronized
    fun updatePlayer(actorId: String, player: Player): RoundSnapshot {
        return apply(PlayerUpdated(eventIds.nextId(), currentId(), actorId, nextClock(), player))
    }

    @Synchronized
    fun setCurrentHole(actorId: String, holeNumber: Int): RoundSnapshot {
        return apply(CurrentHoleSet(eventIds.nextId(), currentId(), actorId, nextClock(), holeNumber))
    }

    @Synchronized
    fun setBallPosition(actorId: String, playerId: String, holeNumber: Int, meters: Double): RoundSnapshot {
        return apply(BallPositionSet(eventIds.nextId(), currentId(), actorId, nextClock(), playerId, holeNumber, meters))
    }

    @Synchronized
    fun setSideContest(actorId: String, contest: SideContest): RoundSnapshot {
        return apply(SideContestSet(eventIds.nextId(), currentId(), actorId, nextClock(), contest))
    }

    @Synchronized
    fun clearSideContest(actorId: String, type: ContestType, holeNumber: Int): RoundSnapshot {
        return apply(
            SideContestCleared(eventIds.nextId(), currentId(), actorId, nextClock(), type, holeNumber),
        )
    }

    @Synchronized
    fun finish(actorId: String): RoundSnapshot {
        val round = requireNotNull(currentValue) { "There is no active round" }
        val completed = RoundReducer.reduce(
            round,
            RoundStatusSet(
                eventId = eventIds.nextId(),
                roundId = round.roundId,
                actorId = actorId,
                logicalClock = round.latestLogicalClock + 1,
                status = RoundStatus.COMPLETED,
            ),
        )
        currentValue = null
        // The finished round goes to the front of history, and any older copy with the same
        // roundId is dropped.
        historyValue = listOf(completed) + historyValue.filterNot { it.roundId == completed.roundId }
        persist()
        return completed
    }

    @Synchronized
    fun resume(roundId: String, actorId: String): RoundSnapshot {
        require(currentValue == null) { "Finish the active round before resuming another" }
        // An unknown id throws IllegalStateException, and nothing changes.
        val saved = historyValue.firstOrNull { it.roundId == roundId }
            ?: error("Round not found: $roundId")
        val active = RoundReducer.reduce(
            saved,
            RoundStatusSet(
                eventId = eventIds.nextId(),
                roundId = roundId,
                actorId = actorId,
                logicalClock = saved.latestLogicalClock + 1,
                status = RoundStatus.ACTIVE,
            ),
        )
        // The round is taken out of history so it is not held both there and in the active slot.
        historyValue = historyValue.filterNot { it.roundId == roundId }
        currentValue = active
        persist()
        return active
    }

    @Synchronized
    fun importRound(encoded: String): RoundSnapshot {
        val imported = RoundCodec.importRound(encoded)
        val result = when {
            // An ACTIVE export whose id is not archived has its audit history merged into the
            // matching active round, or into nothing when none is active, so the imported events
            // rebuild the round.
            imported.status == RoundStatus.ACTIVE && historyValue.none { it.roundId == imported.roundId } -> {
                require(currentValue == null || currentValue?.roundId == imported.roundId) {
                    "Another round is active"
                }
                currentValue = RoundReducer.merge(currentValue, imported.auditHistory)
                requireNotNull(currentValue)
            }

            else -> {
                // Otherwise the stored copy is looked for first in the active slot, then in
                // history.
                val activeMatch = currentValue?.takeIf { it.roundId == imported.roundId }
                val existing = activeMatch
                    ?: historyValue.firstOrNull { it.roundId == imported.roundId }
                // Without a stored round to merge into, the imported snapshot is taken as is.
                val merged = RoundReducer.merge(existing, imported.auditHistory) ?: imported
                // A completed result is archived and clears the active slot only when that slot
                // held the same round; an unfinished result becomes active, which fails if a
                // different round is active.
                if (merged.status == RoundStatus.COMPLETED) {
                    if (activeMatch != null) currentValue = null
                    historyValue = listOf(merged) + historyValue.filterNot { it.roundId == imported.roundId }
                } else {
                    require(currentValue == null || activeMatch != null) { "Another round is active" }
                    currentValue = merged
                    historyValue = historyValue.filterNot { it.roundId == imported.roundId }
                }
                merged
            }
        }
        persist()
        return result
    }

    @Synchronized
    fun exportRound(roundId: String = currentId()): String {
        // The active copy wins over an archived one with the same id.
        val snapshot = currentValue?.takeIf { it.roundId == roundId }
            ?: historyValue.firstOrNull { it.roundId == roundId }
            ?: error("Round not found: $roundId")
        return RoundCodec.exportRound(snapshot)
    }

    private fun currentId(): String = requireNotNull(currentValue) { "There is no active round" }.roundId
    private fun nextClock(): Long = requireNotNull(currentValue) { "There is no active round" }.latestLogicalClock + 1

    /**
     * A COMPLETED snapshot leaves the active slot and goes to the front of history, deduplicated
     * by roundId; any other status replaces the active round.
     */
    private fun store(snapshot: RoundSnapshot): RoundSnapshot {
        if (snapshot.status == RoundStatus.COMPLETED) {
            currentValue = null
            historyValue = listOf(snapshot) + historyValue.filterNot { it.roundId == snapshot.roundId }
        } else {
            currentValue = snapshot
        }
        persist()
        return snapshot
    }

    private fun persist() = storage.save(currentValue, historyValue)
}
