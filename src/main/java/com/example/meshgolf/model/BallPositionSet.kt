/*
 * Round event giving a player's distance to the pin on one hole, plus the shared event fields.
 */
package com.example.meshgolf.model

data class BallPositionSet(override val eventId: String, override val roundId: String, override val actorId: String, override val logicalClock: Long, val playerId: String, val holeNumber: Int, val distanceToPinMeters: Double) : RoundEvent
