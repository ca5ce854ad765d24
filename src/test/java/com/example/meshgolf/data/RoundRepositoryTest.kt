/*
 * Checks that RoundReducer merges round events by keeping the latest writer per field and ignoring
 * repeated events, regardless of arrival order. It also checks that RoundRepository keeps at most
 * one active round through create, finish, resume and the import of peer snapshots. Every
 * repository works over InMemoryRoundStorage. The lifecycle test builds a second repository on the
 * same storage to prove that state is read back from storage.
 */
package com.example.meshgolf.data

import com.example.meshgolf.model.BuiltInCourses
import com.example.meshgolf.model.GameMode
import com.example.meshgolf.model.Player
import com.example.meshgolf.model.RoundCreated
import com.example.meshgolf.model.RoundReducer
import com.example.meshgolf.model.RoundStatus
import com.example.meshgolf.model.ScoreCleared
import com.example.meshgolf.model.ScoreSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class RoundRepositoryTest {
    private val players = listOf(Player("a", "Ann", 4), Player("b", "Bob", 8))

    /**
     * A refused action is one that throws IllegalArgumentException.
     */
    private fun refused(action: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { action() }

    /**
     * Every round created by start is a stroke round on the built-in nine for the same two
     * players.
     */
    private fun RoundRepository.start() = create(BuiltInCourses.lavaLinksFrontNine, players, GameMode.STROKE, "me")

    @Test
    fun reducerKeepsTheLastWriterPerFieldWhateverTheOrderAndDropsDuplicates() {
        // The arguments run event id, round id, peer id, clock, and then the payload. For a
        // ScoreSet the payload is player, hole and strokes.
        val created = RoundCreated("e1", "r", "p", 1, BuiltInCourses.lavaLinksFrontNine, players, GameMode.STROKE)
        val older = ScoreSet("e2", "r", "p", 2, "a", 1, 4)
        val newer = ScoreSet("e3", "r", "p", 3, "a", 1, 5)
        // The events arrive out of order and include a repeat. The clock-3 score of 5 still beats
        // the clock-2 score of 4.
        val merged = RoundReducer.merge(null, listOf(newer, older, created, newer))!!
        assertEquals(5, merged.score("a", 1))
        // The audit history lists each event once, in clock order, whatever order the events
        // arrived in.
        assertEquals(listOf("e1", "e2", "e3"), merged.auditHistory.map { it.eventId })
        // Merging in two overlapping batches gives the same round as a single merge.
        assertEquals(merged, RoundReducer.merge(RoundReducer.merge(null, listOf(created, newer)), listOf(older, created)))
        // Reducing an event the round already holds returns the very same instance.
        assertSame(merged, RoundReducer.reduce(merged, newer))
        // On an equal clock the larger event id wins; a newer clear removes the score.
        assertEquals(6, RoundReducer.reduce(merged, ScoreSet("e4", "r", "q", 3, "a", 1, 6)).score("a", 1))
        assertNull(RoundReducer.reduce(merged, ScoreCleared("e5", "r", "q", 4, "a", 1)).score("a", 1))
    }

    @Test
    fun oneRoundIsActiveThroughCreateFinishAndResume() {
        val storage = InMemoryRoundStorage()
        val repository = RoundRepository(storage)
        val first = repository.start()
        // A second create is refused while the first round is active.
        refused { repository.start() }
        repository.setScore("me", "a", 1, 4)
        val finished = repository.finish("me")
        assertEquals(RoundStatus.COMPLETED, finished.status)
        // A new repository over the same storage sees the finished round in its history.
        assertEquals(listOf(finished), RoundRepository(storage).history())
        // With no active round there is nothing to finish, so the call is refused.
        refused { repository.finish("me") }
        val second = repository.start()
        // Resuming is refused while another round is active.
        refused { repository.resume(first.roundId, "me") }
        repository.finish("me")
        val resumed = repository.resume(first.roundId, "me")
        // The resumed round is active again and keeps its hole 1 score of 4.
        assertEquals(RoundStatus.ACTIVE to 4, resumed.status to resumed.score("a", 1))
        // Resuming takes the round out of history, leaving only the second round there.
        assertEquals(listOf(second.roundId), repository.history().map { it.roundId })
        assertEquals(resumed, RoundRepository(storage).current())
    }

    @Test
    fun importMergesPeerSnapshotsButNeverRevivesAFinishedRoundOrDisplacesTheActiveOne() {
        val peer = RoundRepository(InMemoryRoundStorage())
        val round = peer.start()
        peer.setScore("peer", "a", 1, 4)
        val activeCopy = peer.exportRound()
        val here = RoundRepository(InMemoryRoundStorage())
        // Importing the peer's active round makes it the current round here.
        here.importRound(activeCopy)
        assertEquals(4, here.current()?.score("a", 1))
        peer.finish("peer")
        // Importing the peer's finished copy clears the current round and moves it to history.
        here.importRound(peer.exportRound(round.roundId))
        assertNull(here.current())
        // The peer's older active copy of the round finished here leaves it finished.
        here.importRound(activeCopy)
        assertNull(here.current())
        assertEquals(listOf(RoundStatus.COMPLETED), here.history().map { it.status })
        val mine = here.start()
        peer.resume(round.roundId, "peer")
        // The peer has resumed the round, but importing that active copy is refused while this
        // device has its own round active.
        refused { here.importRound(peer.exportRound()) }
        peer.finish("peer")
        peer.start()
        // A new round from the peer is refused too, and the checks below show that this device's
        // round and history are unchanged.
        refused { here.importRound(peer.exportRound()) }
        assertEquals(mine, here.current())
        assertEquals(listOf(round.roundId), here.history().map { it.roundId })
    }
}
