/*
 * A player's distance to the pin on a hole; negative distances throw on construction.
 */
package com.example.meshgolf.model

data class BallPosition(val playerId: String, val holeNumber: Int, val distanceToPinMeters: Double) { init { require(distanceToPinMeters >= 0) { "Distance cannot be negative" } } }
