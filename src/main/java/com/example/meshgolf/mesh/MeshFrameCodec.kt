/*
 * Splits a packet into frames no larger than maxFrameBytes and parses single frames back into
 * header fields and payload. Each frame holds a 10-byte header (magic, message id, 16-bit index,
 * 16-bit count) followed by one slice of the packet. All frames from one split share a message id.
 * Decoding works on one frame at a time and does not group or order frames.
 */
package com.example.meshgolf.mesh

import java.nio.ByteBuffer
import java.security.SecureRandom

object MeshFrameCodec {
    const val DEFAULT_ATT_MTU_BYTES = 23
    const val ATT_PROTOCOL_OVERHEAD_BYTES = 3
    /**
     * The default ATT MTU of 23 minus 3 bytes of ATT overhead gives 20-byte frames, which leaves
     * 10 payload bytes after the header.
     */
    const val DEFAULT_MAX_FRAME_BYTES = DEFAULT_ATT_MTU_BYTES - ATT_PROTOCOL_OVERHEAD_BYTES

    private const val MAGIC: Short = 0x4D47
    private const val MAX_FRAME_COUNT = 4_096
    private const val HEADER_BYTES = 2 + 4 + 2 + 2

    fun split(
        packet: ByteArray,
        maxFrameBytes: Int = DEFAULT_MAX_FRAME_BYTES,
        messageId: Int = SecureRandom().nextInt()
    ): List<ByteArray> {
        require(maxFrameBytes > HEADER_BYTES)
        val chunkSize = maxFrameBytes - HEADER_BYTES
        // Ceiling division; for example, 25 bytes with chunkSize 10 gives 3 frames of 10, 10 and 5
        // bytes. An empty packet still yields one header-only frame.
        val count = ((packet.size + chunkSize - 1) / chunkSize).coerceAtLeast(1)
        require(count <= MAX_FRAME_COUNT) { "Packet requires too many BLE frames" }
        return (0 until count).map { index ->
            val start = index * chunkSize
            val end = minOf(start + chunkSize, packet.size)
            ByteBuffer.allocate(HEADER_BYTES + end - start)
                .putShort(MAGIC)
                .putInt(messageId)
                .putShort(index.toShort())
                .putShort(count.toShort())
                .put(packet, start, end - start)
                .array()
        }
    }

    fun decode(frame: ByteArray): Frame {
        require(frame.size >= HEADER_BYTES) { "Truncated BLE frame" }
        val buffer = ByteBuffer.wrap(frame)
        require(buffer.short == MAGIC) { "Invalid BLE frame" }
        val messageId = buffer.int
        // Index and count are masked so they read back as unsigned 16-bit values.
        val index = buffer.short.toInt() and 0xffff
        val count = buffer.short.toInt() and 0xffff
        // Count must be 1 to 4096 and index must be below count.
        require(count in 1..MAX_FRAME_COUNT && index < count) { "Invalid BLE frame indexes" }
        val payload = ByteArray(buffer.remaining())
        buffer.get(payload)
        return Frame(messageId, index, count, payload)
    }

    data class Frame(
        val messageId: Int,
        val index: Int,
        val count: Int,
        val payload: ByteArray
    )
}
