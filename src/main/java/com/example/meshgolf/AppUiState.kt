/*
 * Bundles everything the top-level UI draws: the active round, past rounds, mesh presence and
 * session, and update status.
 */
package com.example.meshgolf

import com.example.meshgolf.mesh.MeshSession
import com.example.meshgolf.mesh.NearbyPresenceState
import com.example.meshgolf.model.RoundSnapshot
import com.example.meshgolf.update.UpdateState

data class AppUiState(
    val round: RoundSnapshot?,
    val history: List<RoundSnapshot>,
    val mesh: NearbyPresenceState,
    val session: MeshSession?,
    val update: UpdateState,
)
