/*
 * Holds one standings row for an id and label, with stroke, points, skins and nine-hole results
 * all defaulting to zero.
 */
package com.example.meshgolf.model

data class GameStanding(
    val id: String,
    val label: String,
    val rank: Int = 0,
    val holesCompleted: Int = 0,
    val grossStrokes: Int = 0,
    val netStrokes: Int = 0,
    val netToPar: Int = 0,
    val points: Double = 0.0,
    val skins: Int = 0,
    val frontNineResult: Int = 0,
    val backNineResult: Int = 0,
    val overallResult: Int = 0,
)
