/*
 * Enumerates seven game modes, from stroke play through to Nassau.
 */
package com.example.meshgolf.model

enum class GameMode {
    STROKE,
    STABLEFORD,
    MATCH_PLAY,
    SKINS,
    SCRAMBLE,
    BEST_BALL,
    NASSAU
}
