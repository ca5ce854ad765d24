/*
 * Shows a card announcing a Mesh Golf update when the given UpdateState holds one, and renders
 * nothing otherwise. The private asVisibleUpdate extension turns the state into a manifest plus a
 * required flag. That flag picks the card colour and title and decides whether a "Later" button
 * appears. Tapping the main button hands the manifest's APK URL to onOpenApk, and dismissal is
 * kept only in remembered composition state.
 */
package com.example.meshgolf.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.meshgolf.update.UpdateState

@Composable
fun UpdateBanner(
    state: UpdateState,
    onOpenApk: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered before the early return, so the dismissed version survives recompositions in
    // which no update is shown.
    var dismissedVersionCode by remember { mutableStateOf<Int?>(null) }
    // Any state other than UpdateAvailable or Required maps to null, so the banner emits nothing.
    val update = state.asVisibleUpdate() ?: return

    // Optional updates stay hidden once the user dismissed this version.
    if (!update.required && dismissedVersionCode == update.manifest.versionCode) return

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (update.required) {
                // Required updates use the error container colour, which sets them apart from the
                // secondary colour of optional ones.
                MaterialTheme.colorScheme.errorContainer
            } else {
                MaterialTheme.colorScheme.secondaryContainer
            },
        ),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = if (update.required) "Mesh Golf update required" else "A new Mesh Golf version is ready",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = "Version ${update.manifest.versionName} is available.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Blank or whitespace-only release notes are skipped, so no empty text line is shown.
            if (update.manifest.releaseNotes.isNotBlank()) {
                Text(
                    text = update.manifest.releaseNotes,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The banner only passes the URL on; opening or downloading it is left to the
                // caller.
                Button(onClick = { onOpenApk(update.manifest.apkUrl) }) {
                    Text("Open APK download")
                }
                // Required updates get no dismiss button, so the banner stays until the state
                // changes.
                if (!update.required) {
                    // Dismissal stores the version code, so hiding version 12 still lets a later
                    // manifest with version 13 show the banner.
                    TextButton(onClick = { dismissedVersionCode = update.manifest.versionCode }) {
                        Text("Later")
                    }
                }
            }
        }
    }
}

/**
 * Only the two update states produce a VisibleUpdate; the required flag records which state it
 * came from.
 */
private fun UpdateState.asVisibleUpdate(): VisibleUpdate? = when (this) {
    is UpdateState.UpdateAvailable -> VisibleUpdate(manifest, required = false)
    is UpdateState.Required -> VisibleUpdate(manifest, required = true)
    else -> null
}
