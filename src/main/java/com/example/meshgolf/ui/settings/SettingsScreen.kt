/*
 * Renders the settings screen as a stateless Compose tree inside the shared screen scaffold. Apart
 * from fixed text, its only input is the current UpdateState, which the label extension turns into
 * a sentence for the updates card. A new UpdateState recomposes the screen and refreshes that
 * text. InfoCard gives both cards the same icon, title and detail layout.
 */
package com.example.meshgolf.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.meshgolf.ui.components.MeshScreenScaffold
import com.example.meshgolf.update.UpdateState

@Composable
fun SettingsScreen(
    update: UpdateState,
) {
    // The scaffold's innerPadding is applied before the extra 16dp, so the content stays inside
    // the area the scaffold sets aside and is then inset further.
    MeshScreenScaffold("Settings", {}) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The detail text comes from the update state on each recomposition, so the card
            // follows the update check with no local state.
            InfoCard(
                icon = Icons.Rounded.SystemUpdate,
                title = "App updates",
                detail = update.label(),
            )
            InfoCard(
                icon = Icons.Rounded.Lock,
                title = "Privacy",
                detail = "Rounds remain on your phone unless you explicitly join a mesh or export one.",
            )
            Text(
                text = "Mesh Golf 2.0",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

@Composable
private fun InfoCard(icon: ImageVector, title: String, detail: String) {
    Card {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A null contentDescription keeps screen readers from announcing the icon, since the
            // title beside it already says what the card is about.
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Idle and Checking are matched as single objects, while the other states are matched by type so
 * that manifest.versionName can be read. Error always shows the same message, whatever its fields
 * hold.
 */
private fun UpdateState.label(): String = when (this) {
    UpdateState.Idle -> "The update check has not started."
    UpdateState.Checking -> "Checking updates.example…"
    is UpdateState.Current -> "Version ${manifest.versionName} is current."
    is UpdateState.UpdateAvailable -> "Version ${manifest.versionName} is available in the banner."
    is UpdateState.Required -> "Version ${manifest.versionName} is required; use the banner to download it."
    is UpdateState.Error -> "Could not check right now. The app remains available offline."
}
