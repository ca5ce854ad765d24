package com.example.meshgolf.mesh

/**
 * Explicit presence state. The `reason` is part of the state, not just a
 * log line.
 */
sealed interface NearbyPresenceState {

    /**
     * A data object, so equality and toString come built in; check it with `is` or `==`, the same
     * as the data-class states below.
     */
    data object Idle : NearbyPresenceState

    /** A runtime permission is missing. */
    data class PermissionRequired(val permissions: Set<String>) : NearbyPresenceState

    /** Presence cannot function on this device/hardware at all. */
    data class Unavailable(val reason: UnavailableReason) : NearbyPresenceState

    /** Scanning/advertising, possibly with a [limitation] the user should know. */
    data class Discovering(
        val peers: List<NearbyPeer>,
        val isScanning: Boolean,
        val isAdvertising: Boolean,
        val limitation: String? = null,
    ) : NearbyPresenceState

    /** A failure reported for a specific operation. */
    data class Failed(val operation: String, val detail: String) : NearbyPresenceState
}
