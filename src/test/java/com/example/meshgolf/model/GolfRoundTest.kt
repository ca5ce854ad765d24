/*
 * Checks that updates to the concept round replace earlier scores and clears remove them, that
 * tied players share a rank, and that an unknown player, hole 19 or 21 strokes is rejected.
 */
package com.example.meshgolf.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class GolfRoundTest {
    @Test
    fun conceptRoundGivesTheRankedLeaderboardOfItsScores() {
        val round = GolfRound.conceptRound()
            .updateScore("olafur", 1, 3).updateScore("anna", 1, 3)
            .updateScore("jon", 1, 6).updateScore("jon", 1, 4)
            .updateScore("sara", 1, 5).updateScore("sara", 2, 4).clearScore("sara", 2)
        assertEquals(
            listOf("Anna 1 -1", "Olafur 1 -1", "Jon 3 E", "Sara 4 +1"),
            round.leaderboard().map { "${it.player.displayName} ${it.rank} ${it.scoreLabel}" },
        )
        listOf({ round.updateScore("nobody", 1, 4) }, { round.updateScore("jon", 19, 4) }, { round.updateScore("jon", 2, 21) })
            .forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }
}
