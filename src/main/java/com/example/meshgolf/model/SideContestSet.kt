package com.example.meshgolf.model

/** Records the result of a side contest. */
data class SideContestSet(
    override val eventId: String,
    override val roundId: String,
    override val actorId: String,
    override val logicalClock: Long,
    val contest: SideContest
) : RoundEvent
