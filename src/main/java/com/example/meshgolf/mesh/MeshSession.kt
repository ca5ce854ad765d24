package com.example.meshgolf.mesh

/**
 * Pairs a mesh session's id with its join code; MeshTransport.startSession takes one to begin a
 * session.
 */
data class MeshSession(val sessionId: String, val joinCode: String)
