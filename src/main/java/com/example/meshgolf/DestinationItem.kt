package com.example.meshgolf

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Pairs a mesh destination with its label and icon, visible only in this file.
 */
private data class DestinationItem(
    val key: MeshDestination,
    val label: String,
    val icon: ImageVector,
)
