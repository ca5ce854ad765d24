/*
 * Exercises BleNearbyPresenceManager under Robolectric, with RecordingBluetoothManager keeping the
 * GATT servers it opens. FakePhone peers in the same session write frames into the app's server
 * and decode what the app writes back to them. Delivered payload data and every presence state are
 * recorded in lists. The tests check delivery once with acknowledgments, a one-hop relay,
 * rebuilding frames per sender, resending, and the session ending when its duration runs out.
 */
package com.example.meshgolf.mesh

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingBluetoothManager::class])
class BleMeshRulesTest {
    private val states = mutableListOf<NearbyPresenceState>()
    private val events = mutableListOf<String?>()
    /**
     * Every state the manager reports is appended to the states list, so states.last() is its
     * latest state.
     */
    private val mesh = BleNearbyPresenceManager(ApplicationProvider.getApplicationContext(), "local") { states += it }
    /**
     * Phones share the session id and code passed to startSession, and each gets an address that
     * ends in the given name.
     */
    private fun phone(name: String) = FakePhone("00:00:00:00:00:$name", "club", "1234")

    private fun start(durationMillis: Long = 60_000) {
        // The radio is switched on and permissions are granted before startSession.
        bluetoothRadio(on = true)
        grantRadioPermissions()
        mesh.startSession(MeshSession("club", "1234"), { events += it.payload?.data }, durationMillis)
    }

    @Test
    fun eventIsDeliveredOnceAcknowledgedEachTimeAndRelayedOneHopOn() {
        start()
        val a = phone("0A").apply { appear() }
        val b = phone("0B").apply { appear() }
        val (event, packet) = a.protocol.createEvent("score", "7")
        a.write(packet)
        // The same packet is written twice. It is delivered once but acknowledged on each write.
        a.write(packet)
        assertEquals(listOf("7"), events)
        val acks = a.received().filter { it.envelope.kind == MeshMessageKind.ACK }
        assertEquals(listOf(event.eventId, event.eventId), acks.map { it.envelope.ackFor })
        val relayed = b.received().single { it.envelope.eventId == event.eventId }
        // The copy relayed to b has hops 1 and ttl 3 and carries the same data.
        assertEquals(listOf(1, 3, "7"), listOf(relayed.envelope.hops, relayed.envelope.ttl, relayed.deliver?.data))
    }

    @Test
    fun framesAreRebuiltPerSourceAndBrokenOnesDropped() {
        start()
        val a = phone("0A")
        val b = phone("0B")
        // Both packets are split under the same message id, so only the sending device keeps their
        // frames apart.
        val fromA = MeshFrameCodec.split(a.protocol.createEvent("score", "A").second, messageId = 7)
        val fromB = MeshFrameCodec.split(b.protocol.createEvent("score", "B").second, messageId = 7)
        // A three-byte frame is written first, and it never produces an event.
        a.writeFrames(listOf(byteArrayOf(0x4D, 0x47, 1)))
        // Frames from a and b are interleaved, and each source still rebuilds its own event.
        fromA.zip(fromB).forEach { (x, y) -> a.writeFrames(listOf(x)); b.writeFrames(listOf(y)) }
        assertEquals(listOf("A", "B"), events)
        assertTrue(states.last() is NearbyPresenceState.Discovering)
    }

    @Test
    fun unacknowledgedEventIsResentUntilItsLastAttemptAndTheSessionEndsByItself() {
        // The session lasts 30 seconds. Advancing 20 and then 11 seconds takes the clock past that
        // limit.
        start(durationMillis = 30_000)
        val a = phone("0A").apply { appear() }
        val acked = mesh.sendScore("1")
        val unacked = mesh.sendScore("2")
        idle()
        // Only the first score is acknowledged. The received call also clears what a had collected
        // up to now.
        a.write(a.received().single { it.envelope.eventId == acked }.acknowledgment!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        val resent = a.received().filter { it.envelope.kind == MeshMessageKind.EVENT }.map { it.envelope.eventId }
        // Over the next 20 seconds, only the unacknowledged event is sent again, four times.
        assertEquals(List(4) { unacked }, resent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(NearbyPresenceState.Idle, states.last())
        assertTrue(shadowOf(RecordingBluetoothManager.servers.last()).isClosed)
        // After the session ends, the manager is idle, its GATT server is closed and sending
        // throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { mesh.sendScore("3") }
    }
}
