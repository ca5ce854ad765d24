package com.example.meshgolf.model

/** Records a player's strokes on one hole. */
data class ScoreSet(
    override val eventId: String,
    override val roundId: String,
    override val actorId: String,
    override val logicalClock: Long,
    val playerId: String,
    val holeNumber: Int,
    val strokes: Int
) : RoundEvent
