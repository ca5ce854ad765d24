/*
 * Carries the course, players and game mode that round creation passes to the repository.
 */
package com.example.meshgolf

import com.example.meshgolf.model.Course
import com.example.meshgolf.model.GameMode
import com.example.meshgolf.model.Player

data class RoundDraft(
    val course: Course,
    val players: List<Player>,
    val gameMode: GameMode,
)
