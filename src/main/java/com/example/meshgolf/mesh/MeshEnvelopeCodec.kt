/*
 * Converts mesh envelopes to and from a compact versioned binary layout. encode writes single
 * header bytes for version, kind, ttl and hops, then the sequence as a long and five
 * length-prefixed UTF-8 strings. decode reads the fields in that order and rejects malformed input
 * with IllegalArgumentException.
 */
package com.example.meshgolf.mesh

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object MeshEnvelopeCodec {
    private const val VERSION = 1
    private const val MAX_TEXT_BYTES = 16 * 1024

    fun encode(envelope: MeshEnvelope): ByteArray {
        // ttl and hops must each fit a single header byte, and ttl is further capped at 15.
        require(envelope.ttl in 0..15 && envelope.hops in 0..255)
        require(envelope.kind == MeshMessageKind.EVENT || envelope.ackFor != null)
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { data ->
            data.writeByte(VERSION)
            // The kind is stored by ordinal, so reordering the enum entries changes what existing
            // bytes mean.
            data.writeByte(envelope.kind.ordinal)
            data.writeByte(envelope.ttl)
            data.writeByte(envelope.hops)
            data.writeLong(envelope.sequence)
            data.writeText(envelope.eventId)
            data.writeText(envelope.originNode)
            // A missing ackFor or payload goes out as an empty string, which decode turns back
            // into null.
            data.writeText(envelope.ackFor.orEmpty())
            data.writeText(envelope.payload?.type.orEmpty())
            data.writeText(envelope.payload?.data.orEmpty())
        }
        return output.toByteArray()
    }

    fun decode(bytes: ByteArray): MeshEnvelope {
        require(bytes.size <= 32768) { "Envelope is too large" }
        return DataInputStream(ByteArrayInputStream(bytes)).use { data ->
            require(data.readUnsignedByte() == VERSION) { "Unsupported envelope version" }
            val kindIndex = data.readUnsignedByte()
            require(kindIndex in MeshMessageKind.entries.indices) { "Unknown message kind" }
            val ttl = data.readUnsignedByte()
            val hops = data.readUnsignedByte()
            val sequence = data.readLong()
            val eventId = data.readText()
            val originNode = data.readText()
            val ackFor = data.readText().ifEmpty { null }
            val payloadType = data.readText()
            val payloadData = data.readText()
            // Every byte must be consumed, so padded or concatenated envelopes are rejected.
            require(data.available() == 0) { "Trailing envelope bytes" }
            val kind = MeshMessageKind.entries[kindIndex]
            require(eventId.isNotBlank() && originNode.isNotBlank())
            // Only EVENT envelopes may omit ackFor, which mirrors the rule that encode enforces.
            require(kind == MeshMessageKind.EVENT || ackFor != null)
            MeshEnvelope(
                eventId = eventId,
                originNode = originNode,
                sequence = sequence,
                ttl = ttl,
                hops = hops,
                kind = kind,
                payload = if (payloadType.isEmpty()) null else MeshPayload(payloadType, payloadData),
                ackFor = ackFor
            )
        }
    }

    private fun DataOutputStream.writeText(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_TEXT_BYTES) { "Text field is too large" }
        // The two-byte length prefix holds 16384 without truncation; for example, "e1" is written
        // as length 2 followed by its two bytes.
        writeShort(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readText(): String {
        val size = readUnsignedShort()
        // The declared length is checked against the remaining bytes before allocating, so a bogus
        // prefix fails before anything is read.
        require(size <= MAX_TEXT_BYTES && size <= available()) { "Invalid text length" }
        return ByteArray(size).also(::readFully).toString(Charsets.UTF_8)
    }
}
