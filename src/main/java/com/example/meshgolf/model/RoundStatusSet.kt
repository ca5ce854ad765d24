package com.example.meshgolf.model

/**
 * Round event that sets the round's status.
 */
data class RoundStatusSet(
    override val eventId: String,
    override val roundId: String,
    override val actorId: String,
    override val logicalClock: Long,
    val status: RoundStatus,
) : RoundEvent
