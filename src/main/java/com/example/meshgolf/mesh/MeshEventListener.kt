/*
 * Single-method callback taking a mesh envelope, so it can be written as a lambda.
 */
package com.example.meshgolf.mesh

fun interface MeshEventListener {
    fun onEvent(envelope: MeshEnvelope)
}
