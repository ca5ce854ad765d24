package com.example.meshgolf.mesh

/**
 * Immutable snapshot of one discovered nearby endpoint.
 */
data class NearbyPeer(
    val deviceId: String,
    val signalDbm: Int,
    val lastSeenAtMillis: Long,
    val connection: PeerConnection = PeerConnection.Discovered,
)
