/*
 * Round event that starts a round, fixing its course, starting players and game mode.
 */
package com.example.meshgolf.model

data class RoundCreated(
    override val eventId: String,
    override val roundId: String,
    override val actorId: String,
    override val logicalClock: Long,
    val course: Course,
    val players: List<Player>,
    val gameMode: GameMode
) : RoundEvent
