package com.example.meshgolf

import com.example.meshgolf.mesh.NearbyPresenceState
import com.example.meshgolf.mesh.UnavailableReason
import com.example.meshgolf.model.Player
import java.util.UUID

/**
 * Each call makes a new random id. The name is trimmed, and a blank teamId becomes null.
 */
fun newPlayer(name: String, handicap: Int, teamId: String? = null): Player =
    Player(
        id = UUID.randomUUID().toString(),
        name = name.trim(),
        handicap = handicap,
        teamId = teamId?.trim()?.takeIf(String::isNotBlank),
    )

/**
 * The when covers every state without an else, so a new state or reason must be added here to
 * compile.
 */
fun NearbyPresenceState.displayText(): String =
    when (this) {
        NearbyPresenceState.Idle -> "Mesh is off"
        is NearbyPresenceState.PermissionRequired -> "Nearby-device permission is required"
        is NearbyPresenceState.Unavailable ->
            when (reason) {
                UnavailableReason.BleNotSupported -> "Bluetooth LE is not supported"
                UnavailableReason.BluetoothOff -> "Turn on Bluetooth to connect"
            }
        is NearbyPresenceState.Discovering ->
            limitation ?: if (peers.isEmpty()) "Looking for this session…" else "Connected mesh nearby"
        is NearbyPresenceState.Failed -> {
            // Only the first character is uppercased, so operation "scan" reads "Scan failed:
            // <detail>".
            val label =
                operation.replaceFirstChar { char ->
                    char.uppercase()
                }
            "$label failed: $detail"
        }
    }
