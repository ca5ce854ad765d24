/*
 * Round event setting which hole is current, plus the shared event fields.
 */
package com.example.meshgolf.model

data class CurrentHoleSet(override val eventId: String, override val roundId: String, override val actorId: String, override val logicalClock: Long, val holeNumber: Int) : RoundEvent
