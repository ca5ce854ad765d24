/*
 * Declares what any mesh transport offers: starting a timed session with an event listener,
 * sending typed events, and stopping. Sessions last two hours by default.
 */
package com.example.meshgolf.mesh

/**
 * Transport-neutral mesh API.
 */
interface MeshTransport {
    fun startSession(session: MeshSession, eventListener: MeshEventListener, durationMillis: Long = 2 * 60 * 60 * 1_000L)
    fun send(type: String, data: String, ttl: Int = MeshProtocol.DEFAULT_TTL): String
    fun sendForeAlert(data: String = "FORE"): String
    fun sendScore(data: String): String
    fun sendRoundEvent(type: String, data: String): String
    fun stop()
}
