/*
 * Rebuilds messages that arrive split across frames, keyed by source and message id. Each frame is
 * decoded and stored. Once every index is present, the parts are joined and returned; otherwise
 * the method returns null. Incomplete messages older than expiryMillis are purged, and
 * synchronized methods guard the shared map.
 */
package com.example.meshgolf.mesh

class MeshFrameAssembler(
    private val expiryMillis: Long = 30_000L,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    private data class Partial(val count: Int, val createdAt: Long, val parts: MutableMap<Int, ByteArray>)

    private val partials = mutableMapOf<String, Partial>()

    @Synchronized
    fun accept(sourceId: String, bytes: ByteArray): ByteArray? {
        val now = clock()
        partials.entries.removeAll { now - it.value.createdAt > expiryMillis }
        val frame = MeshFrameCodec.decode(bytes)
        val key = "$sourceId:${frame.messageId}"
        val partial = partials.getOrPut(key) { Partial(frame.count, now, mutableMapOf()) }
        require(partial.count == frame.count) { "Conflicting BLE frame count" }
        /**
         * A repeated index keeps its first copy and never counts twice toward completion.
         */
        partial.parts.putIfAbsent(frame.index, frame.payload)
        if (partial.parts.size != partial.count) return null
        partials.remove(key)
        return buildList {
            repeat(partial.count) { index -> addAll(partial.parts.getValue(index).asIterable()) }
        }.toByteArray()
    }

    @Synchronized
    fun clear() {
        partials.clear()
    }
}
