package com.example.meshgolf.mesh

/** Callback for presence state changes. */
fun interface NearbyPresenceListener {
    /**
     * Receives the whole new state each time, not a change against the previous one.
     */
    fun onStateChanged(state: NearbyPresenceState)
}
