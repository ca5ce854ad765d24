package com.example.meshgolf.model

/**
 * An ordering key for events: the logical clock first, with the event id breaking ties.
 */
data class EventStamp(
    val logicalClock: Long,
    val eventId: String,
) : Comparable<EventStamp> {
    init {
        require(logicalClock >= 0) { "Logical clock cannot be negative" }
        require(eventId.isNotBlank()) { "Event id cannot be blank" }
    }

    /**
     * Clock order comes first; equal clocks compare ids as strings, so only identical ids tie.
     */
    override fun compareTo(other: EventStamp): Int =
        compareValuesBy(this, other, EventStamp::logicalClock, EventStamp::eventId)
}
