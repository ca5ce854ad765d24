/*
 * Renders the mesh screen, where the user starts or joins an encrypted mesh session and sees
 * nearby phones. The caller supplies the presence state, the active session and a suggested round
 * ID, and receives user actions through the callbacks. The screen keeps its own form state for the
 * chosen flow, the mesh ID and the join code, and turns it into a MeshSession only when the start
 * button is pressed. While no session exists it shows the create-or-join form; once a session is
 * passed in, it shows the session details with share and stop actions. Discovered peers and two
 * fixed feature cards follow in an adaptive grid.
 */
package com.example.meshgolf.ui.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.BluetoothSearching
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.meshgolf.displayText
import com.example.meshgolf.mesh.MeshSession
import com.example.meshgolf.mesh.NearbyPeer
import com.example.meshgolf.mesh.NearbyPresenceState
import com.example.meshgolf.ui.components.MeshScreenScaffold
import java.security.SecureRandom
import java.util.UUID
import kotlin.random.asKotlinRandom

@Composable
fun MeshScreen(
    state: NearbyPresenceState,
    session: MeshSession?,
    suggestedSessionId: String?,
    onStart: (MeshSession) -> Unit,
    onStop: () -> Unit,
    onShareNow: () -> Unit,
    onFore: () -> Unit,
) {
    // Holds either "create" or "join"; only the two chips change it, and the hint and button texts
    // branch on it.
    var flow by remember { mutableStateOf("create") }
    // Keyed on suggestedSessionId, so a new suggestion from the caller resets the field and drops
    // the user's edits; a null suggestion falls back to a random eight-character ID.
    var sessionId by remember(suggestedSessionId) { mutableStateOf(suggestedSessionId ?: shortId()) }
    // Not keyed, so the code survives recomposition and is only replaced when the Create chip is
    // clicked.
    var joinCode by remember { mutableStateOf(randomCode()) }
    // Peers are only read from the Discovering state; every other state gives an empty list, so
    // the hero shows 0 phones and no peer cards appear.
    val peers = (state as? NearbyPresenceState.Discovering)?.peers.orEmpty()

    MeshScreenScaffold(
        title = "Your mesh",
        onFore = onFore,
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(300.dp),
            modifier = Modifier.fillMaxSize().consumeWindowInsets(padding),
            contentPadding = PaddingValues(start = 16.dp, top = padding.calculateTopPadding() + 8.dp, end = 16.dp, bottom = padding.calculateBottomPadding() + 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Spans every column the adaptive grid has made, so the hero stays full width however
            // many 300dp columns fit.
            item(span = { GridItemSpan(maxLineSpan) }) {
                MeshHero(state, session, peers.size)
            }
            // A null session means nothing is running yet, so the form is shown instead of the
            // session details.
            if (session == null) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Card {
                        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text("Create or join", style = MaterialTheme.typography.titleLarge)
                            Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Choosing Create refills both fields as at first composition: the
                                // suggested round ID or a fresh short ID, plus a new random code.
                                FilterChip(
                                    selected = flow == "create",
                                    onClick = { flow = "create"; sessionId = suggestedSessionId ?: shortId(); joinCode = randomCode() },
                                    label = { Text("Create") },
                                )
                                // Choosing Join blanks both fields so the host's values must be
                                // typed in; the start button stays disabled until they are.
                                FilterChip(
                                    selected = flow == "join",
                                    onClick = { flow = "join"; sessionId = ""; joinCode = "" },
                                    label = { Text("Join") },
                                )
                            }
                            OutlinedTextField(
                                value = sessionId,
                                onValueChange = { sessionId = it.trim().take(64) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Mesh ID") },
                                singleLine = true,
                            )
                            OutlinedTextField(
                                value = joinCode,
                                onValueChange = { joinCode = it.uppercase().filter(Char::isLetterOrDigit).take(12) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Encryption code") },
                                visualTransformation = PasswordVisualTransformation(),
                                singleLine = true,
                            )
                            Text(
                                if (flow == "create") "Give both values to friends. Your current round ID is used when available."
                                else "Enter the exact values from the host. Finish any active local round, then ask the host to share its round snapshot.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Requires a non-blank ID and a code of at least 4 characters, so
                            // "AB1" keeps the button disabled, while a generated six-digit code
                            // always passes.
                            Button(
                                onClick = { onStart(MeshSession(sessionId, joinCode)) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = sessionId.isNotBlank() && joinCode.length >= 4,
                            ) {
                                Icon(Icons.AutoMirrored.Rounded.BluetoothSearching, null)
                                Text(if (flow == "create") "Start secure mesh" else "Join secure mesh")
                            }
                        }
                    }
                }
            } else {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Card {
                        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Session details", style = MaterialTheme.typography.titleMedium)
                            Text("ID: ${session.sessionId}")
                            // Once active, the code is shown unmasked so the host can read it out
                            // to friends.
                            Text("Join code: ${session.joinCode}")
                            Text("Messages are authenticated and encrypted with this shared code.", style = MaterialTheme.typography.bodySmall)
                            Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Sharing is only offered while the caller supplies a suggested
                                // round ID, which serves here as the sign that a local round
                                // exists.
                                Button(onClick = onShareNow, enabled = suggestedSessionId != null) { Text("Share now") }
                                OutlinedButton(onClick = onStop) { Text("Stop") }
                            }
                        }
                    }
                }
            }
            // Each peer card is keyed by deviceId so it keeps its identity as peers come and go;
            // the lazy grid needs these keys to be distinct.
            items(peers, key = { it.deviceId }) { PeerCard(it) }
            item {
                FeatureCard(Icons.Rounded.Groups, "Player discovery", "Connects to other GolfTracker phones in the same mesh.")
            }
            item {
                FeatureCard(Icons.AutoMirrored.Rounded.BluetoothSearching, "Signed round sync", "A versioned round journal is replayed when versions are compatible.")
            }
        }
    }
}

/**
 * Summarises the mesh on a primary-coloured card: whether a session exists, the presence state as
 * text and the peer count.
 */
@Composable
private fun MeshHero(state: NearbyPresenceState, session: MeshSession?, peerCount: Int) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary)) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(if (session == null) "Mesh is ready" else "Secure mesh active", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onPrimary)
            Text(state.displayText(), color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f))
            // Picks the singular only for exactly one phone, so 0 reads "0 connected phones".
            Text(if (peerCount == 1) "1 connected phone" else "$peerCount connected phones", color = MaterialTheme.colorScheme.onPrimary)
        }
    }
}

/**
 * Shows one discovered phone with a shortened ID, its connection and its signal strength.
 */
@Composable
private fun PeerCard(peer: NearbyPeer) {
    Card {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Smartphone, null)
            Column(Modifier.weight(1f)) {
                // Shows only the last five characters of the device ID; an ID shorter than five is
                // shown whole.
                Text("Phone …${peer.deviceId.takeLast(5)}")
                Text(peer.connection.name, style = MaterialTheme.typography.bodySmall)
            }
            // The signal value is printed as given, with no rounding or range check.
            Text("${peer.signalDbm} dBm")
        }
    }
}

/**
 * Static card pairing an icon with a title and a description; it reads no mesh state.
 */
@Composable
private fun FeatureCard(icon: ImageVector, title: String, detail: String) {
    Card {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Column { Text(title, style = MaterialTheme.typography.titleMedium); Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/**
 * Takes the first hex group of a random UUID, for example "3f2a9c1b-…" gives "3F2A9C1B", which
 * gives 8 characters.
 */
private fun shortId(): String = UUID.randomUUID().toString().take(8).uppercase()

// The join code keys the mesh encryption, so it is drawn from a secure source.
private fun randomCode(): String = (100000..999999).random(SecureRandom().asKotlinRandom()).toString()
