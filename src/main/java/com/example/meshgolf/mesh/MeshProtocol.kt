/*
 * Builds, seals and processes encrypted mesh envelopes. createEvent stamps a new event with a
 * random id and the next sequence number. receive decrypts, decodes and sorts incoming packets
 * into payload, ack and relay. Every outgoing envelope passes through seal, which encodes and then
 * encrypts with the shared session crypto. The seen cache is shared state: the ids of locally
 * created events and acks are marked, so echoes of them come back as duplicates.
 */
package com.example.meshgolf.mesh

import java.util.UUID

/**
 * Mesh protocol state machine.
 * Every duplicate receipt is acknowledged but not delivered or relayed again.
 */
class MeshProtocol(
    private val localNodeId: String,
    private val crypto: MeshSessionCrypto,
    private val seen: SeenEventCache = SeenEventCache(),
    private val nextSequence: () -> Long = SequenceCounter()::next
) {
    init {
        require(localNodeId.isNotBlank())
    }

    fun createEvent(type: String, data: String, ttl: Int = DEFAULT_TTL): Pair<MeshEnvelope, ByteArray> {
        require(type.isNotBlank())
        val envelope = MeshEnvelope(
            eventId = UUID.randomUUID().toString(),
            originNode = localNodeId,
            sequence = nextSequence(),
            ttl = ttl.coerceIn(1, MAX_TTL),
            hops = 0,
            kind = MeshMessageKind.EVENT,
            payload = MeshPayload(type, data)
        )
        // Marks this node's own event so that copies relayed back to it are treated as duplicates
        // and not relayed again.
        seen.mark(envelope.eventId)
        return envelope to seal(envelope)
    }

    fun receive(packet: ByteArray): ReceivedMeshMessage {
        val envelope = MeshEnvelopeCodec.decode(crypto.decrypt(packet))
        // Judging from this use, mark returns false for an id that is already recorded.
        val duplicate = !seen.mark(envelope.eventId)
        return when (envelope.kind) {
            MeshMessageKind.ACK -> {
                // An ACK yields no payload and no ack of its own. A TTL of 1 means this hop is the
                // last, so nothing is relayed.
                val relay = if (duplicate || envelope.ttl <= 1) null else seal(envelope.relayCopy())
                ReceivedMeshMessage(envelope, null, null, relay, duplicate)
            }
            MeshMessageKind.EVENT -> {
                val ack = createAck(envelope)
                val relay = if (duplicate || envelope.ttl <= 1) null else seal(envelope.relayCopy())
                ReceivedMeshMessage(envelope, if (duplicate) null else envelope.payload, ack, relay, duplicate)
            }
        }
    }

    private fun createAck(received: MeshEnvelope): ByteArray =
        seal(
            MeshEnvelope(
                eventId = UUID.randomUUID().toString(),
                originNode = localNodeId,
                sequence = nextSequence(),
                ttl = (received.hops + 2).coerceIn(1, MAX_TTL),
                hops = 0,
                kind = MeshMessageKind.ACK,
                ackFor = received.eventId
            ).also { seen.mark(it.eventId) }
        )

    private fun seal(envelope: MeshEnvelope): ByteArray =
        crypto.encrypt(MeshEnvelopeCodec.encode(envelope))

    /**
     * The event id is kept, so other nodes recognise the relayed copy as the same event.
     */
    private fun MeshEnvelope.relayCopy(): MeshEnvelope = copy(ttl = ttl - 1, hops = hops + 1)

    companion object {
        const val DEFAULT_TTL = 4
        private const val MAX_TTL = 8
    }
}
