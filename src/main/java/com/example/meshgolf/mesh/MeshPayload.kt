package com.example.meshgolf.mesh

/**
 * Application content carried in an event envelope, tagged by its type string.
 */
data class MeshPayload(val type: String, val data: String)
