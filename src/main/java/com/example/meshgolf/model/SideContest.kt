package com.example.meshgolf.model

/**
 * A side contest recorded for one hole. [winnerPlayerId] is null when nobody
 * won it.
 */
data class SideContest(
    val type: ContestType,
    val holeNumber: Int,
    val winnerPlayerId: String?,
    val note: String = ""
)
