/*
 * Checks the standings of each game mode by building RoundSnapshot values directly, mostly on the
 * built-in nine. Each standing is printed as its label, its rank and one chosen figure, so each
 * assertion compares a list of strings. A player's label is their id in upper case.
 */
package com.example.meshgolf.model

import com.example.meshgolf.model.GameMode.BEST_BALL
import com.example.meshgolf.model.GameMode.MATCH_PLAY
import com.example.meshgolf.model.GameMode.NASSAU
import com.example.meshgolf.model.GameMode.SCRAMBLE
import com.example.meshgolf.model.GameMode.SKINS
import com.example.meshgolf.model.GameMode.STABLEFORD
import com.example.meshgolf.model.GameMode.STROKE
import org.junit.Assert.assertEquals
import org.junit.Test

class GameScoringTest {
    private val nine = BuiltInCourses.lavaLinksFrontNine

    private fun player(id: String, handicap: Int = 0, team: String? = null) = Player(id, id.uppercase(), handicap, team)

    /** A round with [scores] as "player hole strokes" triples. */
    private fun round(mode: GameMode, players: List<Player>, vararg scores: Triple<String, Int, Int>, course: Course = nine) =
        RoundSnapshot("r", course, players, mode, scores = scores.associate { (id, hole, s) -> ScoreKey(id, hole) to s })

    private fun RoundSnapshot.show(figure: (GameStanding) -> Any) = results().standings.map { "${it.label} ${it.rank} ${figure(it)}" }

    @Test
    fun handicapStrokesGoToLowStrokeIndexesAndStablefordScoresNetPoints() {
        // The arguments are a player, a hole whose fourth field is its stroke index, and the
        // course's hole count.
        val h = GameScoring::handicapStrokes
        // A handicap of 20 over 18 holes gives a stroke on every hole plus a second on indexes 1
        // and 2, so index 2 gets 2 and index 3 gets 1. A handicap of 5 over 9 holes gives a stroke
        // only on indexes 1 to 5.
        assertEquals(listOf(2, 1, 1, 0), listOf(h(player("a", 20), Hole(2, 4, 300, 2), 18), h(player("a", 20), Hole(3, 4, 300, 3), 18),
            h(player("a", 5), Hole(5, 4, 300, 5), 9), h(player("a", 5), Hole(6, 4, 300, 6), 9)))
        // One stroke a hole: par-4 gross 4 is net 3 (3 points), gross 8 net 7 (0, never below), par-3 gross 4 (2).
        val scores = arrayOf(Triple("a", 1, 4), Triple("a", 2, 8), Triple("a", 3, 4))
        // Points are 3 + 0 + 2 = 5.
        assertEquals(listOf("A 1 5.0"), round(STABLEFORD, listOf(player("a", 9)), *scores).show { it.points })
        // Gross 4 + 8 + 4 = 16, less one stroke on each of the three holes, is net 13. Holes 1 to
        // 3 have par 11, so net to par is 2.
        assertEquals(listOf("A 1 16 13 2"), round(STROKE, listOf(player("a", 9)), *scores).show { "${it.grossStrokes} ${it.netStrokes} ${it.netToPar}" })
    }

    @Test
    fun matchPlayHalvesHolesAndSkinsAwardOnlyOutrightWinsWithoutCarryOver() {
        // Hole 1 A wins, 2 halved, 3 not scored by B, 4 B wins.
        val scores = arrayOf(Triple("a", 1, 4), Triple("b", 1, 5), Triple("a", 2, 4), Triple("b", 2, 4),
            Triple("a", 3, 3), Triple("a", 4, 5), Triple("b", 4, 4))
        val players = listOf(player("a"), player("b"))
        // A takes 1 point for hole 1 and B takes 1 for hole 4. The halved hole 2 gives each player
        // 0.5. Equal points still rank 1 and 2 here.
        assertEquals(listOf("A 1 1.5", "B 2 1.5"), round(MATCH_PLAY, players, *scores).show { it.points })
        // Each player wins one hole outright. The halve on hole 2 carries nothing forward, so B's
        // hole 4 is worth a single skin.
        assertEquals(listOf("A 1 1", "B 2 1"), round(SKINS, players, *scores).show { it.skins })
    }

    @Test
    fun bestBallTakesTheTeamsLowestOnFullyScoredHolesAndScrambleTheLowestIdsScore() {
        val players = listOf(player("y", team = "T"), player("x", team = "T"), player("z"))
        val scores = arrayOf(Triple("x", 1, 5), Triple("y", 1, 3), Triple("x", 2, 4), Triple("z", 1, 4), Triple("z", 2, 4))
        // Team T counts only hole 1, where both members scored, and y's 3 is one under par 4. Z
        // plays holes 1 and 2 at par.
        assertEquals(listOf("T 1 -1/1", "Z 2 0/2"), round(BEST_BALL, players, *scores).show { "${it.netToPar}/${it.holesCompleted}" })
        // Scramble uses x's scores, the lowest id in T: 5 and 4 is one over par over two holes.
        assertEquals(listOf("Z 1 0/2", "T 2 1/2"), round(SCRAMBLE, players, *scores).show { "${it.netToPar}/${it.holesCompleted}" })
    }

    @Test
    fun nassauAwardsFrontBackAndOverallOnlyWhenEveryTeamIsInAndTiesShareARank() {
        val course = BuiltInCourses.lavaLinks
        val players = listOf(player("r1", team = "R"), player("r2", team = "R"), player("b1", team = "B"), player("g1", team = "G"))
        // Par everywhere but R's 3 on hole 1 and B's 3 on hole 10: R takes the front, B the back, both tie overall.
        val scores = course.holes.flatMap { hole -> players.map { Triple(it.id, hole.number, hole.par) } }
            .map { if (it.first == "r1" && it.second == 1 || it.first == "b1" && it.second == 10) it.copy(third = 3) else it }
        val full = round(NASSAU, players, *scores.toTypedArray(), course = course)
        val nines = { s: GameStanding -> "${s.frontNineResult}/${s.backNineResult}/${s.overallResult} ${s.holesCompleted}" }
        // B and R tie overall and share rank 1, so G's rank is 3.
        assertEquals(listOf("B 1 0/1/1 18", "R 1 1/0/1 18", "G 3 0/0/0 18"), full.show(nines))
        val gMissing18 = full.copy(scores = full.scores - ScoreKey("g1", 18))
        // G lacks hole 18, so the back nine and overall results go to no team, while R keeps the
        // front nine.
        assertEquals(listOf("R 1 1/0/0 18", "B 2 0/0/0 18", "G 2 0/0/0 17"), gMissing18.show(nines))
    }
}
