/*
 * Thrown when a mesh packet fails authentication, optionally wrapping the underlying cause.
 */
package com.example.meshgolf.mesh

class MeshAuthenticationException(cause: Throwable? = null) :
    IllegalArgumentException("Mesh packet authentication failed", cause)
