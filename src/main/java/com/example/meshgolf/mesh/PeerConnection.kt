package com.example.meshgolf.mesh

/** Connection phase of a peer. */
enum class PeerConnection { Discovered, Connecting, Connected }
