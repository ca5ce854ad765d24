/*
 * Holds a player's per-hole strokes; total counts null, unscored holes as zero.
 */
package com.example.meshgolf.ui.scorecard

data class PlayerScore(
    val name: String,
    val initials: String,
    val scores: List<Int?>,
) {
    val total: Int
        get() = scores.sumOf { it ?: 0 }
}
