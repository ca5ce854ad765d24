package com.example.meshgolf.model

/** Removes the strokes recorded for one player on one hole. */
data class ScoreCleared(
    override val eventId: String,
    override val roundId: String,
    override val actorId: String,
    override val logicalClock: Long,
    val playerId: String,
    val holeNumber: Int
) : RoundEvent
