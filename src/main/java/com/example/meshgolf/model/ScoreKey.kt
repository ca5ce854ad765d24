package com.example.meshgolf.model

/** Identifies one score cell. */
data class ScoreKey(val playerId: String, val holeNumber: Int)
