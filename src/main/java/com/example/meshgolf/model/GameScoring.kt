/*
 * Computes ranked standings for a round under the round's game mode, with calculate dispatching to
 * one function per mode. Individual modes start from each player's totals built by individualBase
 * and then set points or skins. Team modes group players by scoringTeamId. Every mode uses
 * netScore, which subtracts handicap strokes spread over holes by stroke index, and every mode
 * ends in results, which sorts, assigns shared ranks and counts the holes that all players have
 * scored. A hole with no recorded score is left out of totals rather than counted as zero.
 */
package com.example.meshgolf.model

object GameScoring {
    fun calculate(round: RoundSnapshot): RoundResults = when (round.gameMode) {
        GameMode.STROKE -> stroke(round)
        GameMode.STABLEFORD -> stableford(round)
        GameMode.MATCH_PLAY -> matchPlay(round)
        GameMode.SKINS -> skins(round)
        GameMode.SCRAMBLE -> teamStroke(round, bestBall = false)
        GameMode.BEST_BALL -> teamStroke(round, bestBall = true)
        GameMode.NASSAU -> nassau(round)
    }

    /**
     * Every hole gets handicap / holeCount strokes, plus one more on holes whose strokeIndex is at
     * most the remainder. For example, a handicap of 20 on 18 holes gives 1 stroke on each hole
     * and 2 on stroke indexes 1 and 2.
     */
    fun handicapStrokes(player: Player, hole: Hole, holeCount: Int): Int {
        val fullRounds = player.handicap / holeCount
        val remainder = player.handicap % holeCount
        return fullRounds + if (hole.strokeIndex <= remainder) 1 else 0
    }

    /**
     * Returns null when the player has no gross score for the hole, and callers treat null as a
     * hole not yet played.
     */
    fun netScore(round: RoundSnapshot, player: Player, holeNumber: Int): Int? {
        val gross = round.score(player.id, holeNumber) ?: return null
        return gross - handicapStrokes(player, round.course.hole(holeNumber), round.course.holes.size)
    }

    private fun stroke(round: RoundSnapshot): RoundResults {
        val standings = round.players.map { player -> individualBase(round, player) }
        return results(round, standings, partialStrokeComparator)
    }

    private fun stableford(round: RoundSnapshot): RoundResults {
        val standings = round.players.map { player ->
            val base = individualBase(round, player)
            val points = round.course.holes.sumOf { hole ->
                val net = netScore(round, player, hole.number)
                // Points are par + 2 - net, floored at zero. For example, a net 3 on a par 4 earns
                // 3 points, while a net 6 or worse earns 0.
                if (net == null) 0 else (hole.par + 2 - net).coerceAtLeast(0)
            }
            base.copy(points = points.toDouble())
        }
        // Ranks by points, highest first. Ties go to more holes completed, then to the lower net
        // to par.
        return results(
            round = round,
            entries = standings,
            comparator = compareByDescending<GameStanding> { it.points }
                .thenByDescending { it.holesCompleted }
                .thenBy { it.netToPar },
        )
    }

    private fun matchPlay(round: RoundSnapshot): RoundResults {
        val players = round.players
        // Points accumulate over every pairing of players, so each player's total is the sum of
        // their head-to-head holes against everyone else.
        val points = players.associate { it.id to 0.0 }.toMutableMap()
        for (firstIndex in players.indices) {
            for (secondIndex in firstIndex + 1 until players.size) {
                val first = players[firstIndex]
                val second = players[secondIndex]
                round.course.holes.forEach { hole ->
                    val firstNet = netScore(round, first, hole.number) ?: return@forEach
                    val secondNet = netScore(round, second, hole.number) ?: return@forEach
                    when {
                        firstNet < secondNet -> points[first.id] = points.getValue(first.id) + 1.0
                        secondNet < firstNet -> points[second.id] = points.getValue(second.id) + 1.0
                        else -> {
                            points[first.id] = points.getValue(first.id) + 0.5
                            points[second.id] = points.getValue(second.id) + 0.5
                        }
                    }
                }
            }
        }
        val standings = players.map { player ->
            individualBase(round, player).copy(points = points.getValue(player.id))
        }
        return results(
            round = round,
            entries = standings,
            comparator = compareByDescending<GameStanding> { it.points }
                .thenByDescending { it.holesCompleted }
                .thenBy { it.netToPar },
        )
    }

    private fun skins(round: RoundSnapshot): RoundResults {
        val players = round.players
        val skinsWon = players.associate { it.id to 0 }.toMutableMap()
        round.course.holes.forEach { hole ->
            val nets = players.mapNotNull { player -> netScore(round, player, hole.number)?.let { player.id to it } }
            // A skin is awarded only once every player has scored the hole, and only to a sole
            // lowest net. A tied low score awards nothing, and nothing carries over to later
            // holes.
            if (nets.size == players.size) {
                val lowest = nets.minOf { it.second }
                val winners = nets.filter { it.second == lowest }
                if (winners.size == 1) {
                    val winnerId = winners.single().first
                    skinsWon[winnerId] = skinsWon.getValue(winnerId) + 1
                }
            }
        }
        val standings = players.map { player ->
            individualBase(round, player).copy(skins = skinsWon.getValue(player.id))
        }
        return results(
            round = round,
            entries = standings,
            comparator = compareByDescending<GameStanding> { it.skins }
                .thenByDescending { it.holesCompleted }
                .thenBy { it.netToPar },
        )
    }

    private fun teamStroke(round: RoundSnapshot, bestBall: Boolean): RoundResults {
        val teams = round.players.groupBy { it.scoringTeamId }
        val standings = teams.map { (teamId, teamPlayers) ->
            val completed = round.course.holes.mapNotNull { hole ->
                val net = if (bestBall) {
                    val nets = teamPlayers.mapNotNull { player -> netScore(round, player, hole.number) }
                    // In best ball, a hole counts only when every teammate has scored it. The team
                    // score is then the lowest net.
                    if (nets.size == teamPlayers.size) nets.min() else null
                } else {
                    // In scramble, only the designated player's net counts. The lookup always
                    // succeeds because that id is taken from the same list.
                    val scorer = teamPlayers.first { it.id == scrambleScorePlayerId(teamPlayers) }
                    netScore(round, scorer, hole.number)
                }
                net?.let { hole to it }
            }
            val net = completed.sumOf { it.second }
            val par = completed.sumOf { it.first.par }
            GameStanding(
                id = teamId,
                label = teamLabel(teamId, teamPlayers),
                holesCompleted = completed.size,
                grossStrokes = net,
                netStrokes = net,
                netToPar = net - par,
            )
        }
        return results(round, standings, partialStrokeComparator)
    }

    /**
     * Chooses the player whose score counts for a scramble team: the one with the
     * lowest id.
     */
    fun scrambleScorePlayerId(teamPlayers: List<Player>): String =
        teamPlayers.sortedBy { it.id }.firstOrNull()?.id
            ?: throw IllegalArgumentException("A scramble team needs at least one player")

    private fun nassau(round: RoundSnapshot): RoundResults {
        val teams = round.players.groupBy { it.scoringTeamId }
        val teamHoleScores = teams.mapValues { (_, teamPlayers) ->
            round.course.holes.associate { hole ->
                hole.number to teamPlayers.mapNotNull { netScore(round, it, hole.number) }.minOrNull()
            }
        }
        // Each team has three slots: front, back and overall. A slot holds 1 for a segment won or
        // tied for best, and 0 otherwise.
        val points = teams.keys.associateWith { IntArray(3) }
        // On 18 holes the segments are 1..9, 10..18 and 1..18. On a 9-hole course the back segment
        // 10..9 is empty and is skipped.
        val segments = listOf(
            1..minOf(9, round.course.holes.size),
            10..round.course.holes.size,
            1..round.course.holes.size,
        )
        segments.forEachIndexed { segmentIndex, holeNumbers ->
            if (holeNumbers.isEmpty()) return@forEachIndexed
            val completeTeams = teamHoleScores.filter { (_, holes) ->
                holeNumbers.all { holes[it] != null }
            }
            // Nassau needs a score for every hole on every team before awarding a segment.
            if (completeTeams.size != teamHoleScores.size || completeTeams.isEmpty()) return@forEachIndexed
            val totalByTeam = completeTeams.mapValues { (_, holes) ->
                holeNumbers.sumOf { holes.getValue(it)!! }
            }
            // Every team tied on the lowest segment total receives that segment's point.
            val best = totalByTeam.values.min()
            totalByTeam.filterValues { it == best }.keys.forEach { winningTeamId ->
                points.getValue(winningTeamId)[segmentIndex] = 1
            }
        }

        val standings = teams.map { (teamId, teamPlayers) ->
            val pointsByNine = points.getValue(teamId)
            GameStanding(
                id = teamId,
                label = teamLabel(teamId, teamPlayers),
                holesCompleted = teamHoleScores.getValue(teamId).values.count { it != null },
                points = pointsByNine.sum().toDouble(),
                frontNineResult = pointsByNine[0],
                backNineResult = pointsByNine[1],
                overallResult = pointsByNine[2],
            )
        }
        return results(
            round = round,
            entries = standings,
            comparator = compareByDescending<GameStanding> { it.points },
        )
    }

    private fun individualBase(round: RoundSnapshot, player: Player): GameStanding {
        val completed = round.course.holes.mapNotNull { hole ->
            val gross = round.score(player.id, hole.number) ?: return@mapNotNull null
            // The non-null assertion holds because netScore returns a value whenever a gross score
            // exists for the same player and hole.
            Triple(hole, gross, netScore(round, player, hole.number)!!)
        }
        val gross = completed.sumOf { it.second }
        val net = completed.sumOf { it.third }
        val par = completed.sumOf { it.first.par }
        return GameStanding(
            id = player.id,
            label = player.displayName,
            holesCompleted = completed.size,
            grossStrokes = gross,
            netStrokes = net,
            netToPar = net - par,
        )
    }

    private fun results(
        round: RoundSnapshot,
        entries: List<GameStanding>,
        comparator: Comparator<GameStanding>,
    ): RoundResults {
        // The label tiebreak only fixes display order. Ranks below are decided by the mode's
        // comparator alone, so players equal on it share a rank.
        val sorted = entries.sortedWith(comparator.thenBy { it.label })
        var rank = 0
        var previous: GameStanding? = null
        val ranked = sorted.mapIndexed { index, entry ->
            if (previous == null || comparator.compare(previous, entry) != 0) rank = index + 1
            previous = entry
            entry.copy(rank = rank)
        }
        // Counts only holes that every player in the round has scored, whatever the game mode.
        val completedHoles = round.course.holes.count { hole ->
            round.players.all { player -> round.score(player.id, hole.number) != null }
        }
        return RoundResults(round.gameMode, ranked, completedHoles)
    }

    private fun teamLabel(teamId: String, players: List<Player>): String = when {
        // A lone player without a teamId is labelled by display name. Any other group is labelled
        // by its team id.
        players.size == 1 && players.single().teamId == null -> players.single().displayName
        else -> teamId
    }

    /**
     * Entries with no holes completed sort last, because false orders before true. The rest sort
     * by lower net to par, then by more holes completed.
     */
    private val partialStrokeComparator: Comparator<GameStanding> =
        compareBy<GameStanding> { it.holesCompleted == 0 }
            .thenBy { it.netToPar }
            .thenByDescending { it.holesCompleted }
}
