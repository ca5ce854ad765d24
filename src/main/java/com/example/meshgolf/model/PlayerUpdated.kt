/*
 * Round event carrying a player's updated details alongside the common event fields.
 */
package com.example.meshgolf.model

data class PlayerUpdated(
    override val eventId: String,
    override val roundId: String,
    override val actorId: String,
    override val logicalClock: Long,
    val player: Player
) : RoundEvent
