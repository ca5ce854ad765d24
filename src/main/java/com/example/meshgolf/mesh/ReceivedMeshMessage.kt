package com.example.meshgolf.mesh

/** Result of accepting a received mesh payload. */
data class ReceivedMeshMessage(
    val envelope: MeshEnvelope,
    val deliver: MeshPayload?,
    val acknowledgment: ByteArray?,
    val relay: ByteArray?,
    val duplicate: Boolean,
)
