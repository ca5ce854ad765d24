/*
 * Pairs an update manifest with a flag saying whether it is required.
 */
package com.example.meshgolf.ui.update

import com.example.meshgolf.update.UpdateManifest

internal data class VisibleUpdate(
    val manifest: UpdateManifest,
    val required: Boolean,
)
