package com.example.meshgolf.mesh

/**
 * Separates original events from acknowledgements, which receive handles differently.
 */
enum class MeshMessageKind { EVENT, ACK }
