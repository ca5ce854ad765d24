package com.example.meshgolf.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RoundPlayOrderTest {
    private val round = RoundSnapshot(
        "r", BuiltInCourses.lavaLinksFrontNine,
        listOf(Player("b", "Bea", 0), Player("a", "Al", 0), Player("c", "Cy", 0)), GameMode.STROKE,
    )

    @Test
    fun honorsFollowThePreviousHoleAndTheFarthestBallIsAway() {
        // Hole 1, or a previous hole nobody scored: everyone in round order.
        assertEquals(listOf("b", "a", "c"), round.honorsPlayerIds(1))
        assertEquals(listOf("b", "a", "c"), round.honorsPlayerIds(2))
        // Tied lowest scores share honors in round order; with no ball down, away follows honors.
        val scored = round.copy(scores = mapOf(ScoreKey("b", 1) to 4, ScoreKey("a", 1) to 5, ScoreKey("c", 1) to 4))
        assertEquals(listOf("b", "c"), scored.honorsPlayerIds(2))
        assertEquals(listOf("b", "c"), scored.whoIsAwayPlayerIds(2))
        // Only this hole's balls count; tied farthest balls are sorted by player id.
        val balls = listOf(BallPosition("c", 2, 90.0), BallPosition("a", 2, 90.0), BallPosition("b", 2, 40.0), BallPosition("b", 3, 300.0))
        val placed = scored.copy(ballPositions = balls.associateBy { ScoreKey(it.playerId, it.holeNumber) })
        assertEquals(listOf("a", "c"), placed.whoIsAwayPlayerIds(2))
        // A 9-hole course has no hole 10.
        assertThrows(IllegalArgumentException::class.java) { round.whoIsAwayPlayerIds(10) }
    }
}
