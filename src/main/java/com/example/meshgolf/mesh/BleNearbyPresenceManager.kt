package com.example.meshgolf.mesh

import android.content.Context

class BleNearbyPresenceManager(
    private val context: Context,
    private val localNodeId: String,
    private val listener: NearbyPresenceListener,
) : MeshTransport {
    fun missingPermissions(): Set<String> = TODO()
    override fun startSession(session: MeshSession, eventListener: MeshEventListener, durationMillis: Long): Unit = TODO()
    override fun send(type: String, data: String, ttl: Int): String = TODO()
    override fun sendForeAlert(data: String): String = TODO()
    override fun sendScore(data: String): String = TODO()
    override fun sendRoundEvent(type: String, data: String): String = TODO()
    override fun stop() {}
}
