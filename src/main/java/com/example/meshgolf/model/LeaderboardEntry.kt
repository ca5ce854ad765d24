/*
 * One leaderboard row; scoreLabel shows even par as "E", over par with a plus, under par with its
 * minus.
 */
package com.example.meshgolf.model

data class LeaderboardEntry(
    val rank: Int,
    val player: Player,
    val holesCompleted: Int,
    val grossStrokes: Int,
    val scoreToPar: Int
) {
    val scoreLabel: String
        get() = when {
            scoreToPar == 0 -> "E"
            scoreToPar > 0 -> "+$scoreToPar"
            else -> scoreToPar.toString()
        }
}
