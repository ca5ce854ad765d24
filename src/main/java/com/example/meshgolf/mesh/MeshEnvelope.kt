/*
 * Holds one mesh message: its identity, origin, sequence, hop limits, kind, optional payload and
 * acknowledged event id.
 */
package com.example.meshgolf.mesh

data class MeshEnvelope(
    val eventId: String,
    val originNode: String,
    val sequence: Long,
    val ttl: Int,
    val hops: Int,
    val kind: MeshMessageKind,
    val payload: MeshPayload? = null,
    val ackFor: String? = null
)
