package com.example.meshgolf.mesh

/**
 * Type strings for score updates, fore alerts and round events sent as mesh payloads.
 */
object MeshPayloadTypes {
    const val SCORE = "score"
    const val FORE = "fore"
    const val ROUND_EVENT = "round-event"
}
