/*
 * Common fields of round events; stamp pairs the logical clock with the event id.
 */
package com.example.meshgolf.model

sealed interface RoundEvent {
    val eventId: String
    val roundId: String
    val actorId: String
    val logicalClock: Long
    val stamp: EventStamp get() = EventStamp(logicalClock, eventId)
}
