/*
 * Remembers event ids and reports whether each one is new.
 */
package com.example.meshgolf.mesh

class SeenEventCache(private val capacity: Int = 2_048) {
    private val ids = LinkedHashSet<String>()
    /**
     * Once size passes capacity, the earliest-added id is evicted.
     */
    @Synchronized fun mark(eventId: String): Boolean { if (!ids.add(eventId)) return false; if (ids.size > capacity) ids.remove(ids.first()); return true }
}
