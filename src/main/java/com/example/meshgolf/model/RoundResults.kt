package com.example.meshgolf.model

/** Standings calculated for a round under its game mode. */
data class RoundResults(
    val gameMode: GameMode,
    val standings: List<GameStanding>,
    val holesWithCompleteResults: Int,
)
