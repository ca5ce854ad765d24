/*
 * Holds packets by event id until acknowledged and hands each one back from due() a bounded number
 * of times, with the wait doubling after each attempt. Every method locks the same instance.
 */
package com.example.meshgolf.mesh

/** Small in-memory outbox with bounded retry and exponential backoff. */
class ReliableOutbox(
    private val maxAttempts: Int = 5,
    private val baseDelayMillis: Long = 750L,
) {
    data class Pending(val eventId: String, val packet: ByteArray, val attempts: Int, val nextAttemptAtMillis: Long)

    private val pending = LinkedHashMap<String, Pending>()

    @Synchronized
    fun enqueue(eventId: String, packet: ByteArray, nowMillis: Long) {
        /**
         * A repeated eventId keeps the first packet and its schedule. Storing a copy stops later
         * edits by the caller from changing what is sent.
         */
        pending.putIfAbsent(eventId, Pending(eventId, packet.copyOf(), 0, nowMillis))
    }

    @Synchronized
    fun acknowledge(eventId: String): Boolean = pending.remove(eventId) != null

    @Synchronized
    fun due(nowMillis: Long): List<Pending> {
        val due = pending.values.filter { it.nextAttemptAtMillis <= nowMillis }
        due.forEach { current ->
            val nextAttempts = current.attempts + 1
            if (nextAttempts >= maxAttempts) {
                // Reaching maxAttempts drops the entry, but due() still returns it this last time.
                pending.remove(current.eventId)
            } else {
                pending[current.eventId] = current.copy(
                    attempts = nextAttempts,
                    nextAttemptAtMillis = nowMillis + (baseDelayMillis * (1L shl (nextAttempts - 1))),
                )
            }
        }
        return due.map { it.copy(attempts = it.attempts + 1) }
    }

    @Synchronized
    fun size(): Int = pending.size

    @Synchronized
    fun clear() {
        pending.clear()
    }
}
