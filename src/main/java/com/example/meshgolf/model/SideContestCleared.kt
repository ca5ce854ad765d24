package com.example.meshgolf.model

/** Clears the side contest of one type on one hole. */
data class SideContestCleared(
    override val eventId: String,
    override val roundId: String,
    override val actorId: String,
    override val logicalClock: Long,
    val type: ContestType,
    val holeNumber: Int
) : RoundEvent
