package com.example.meshgolf.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/**
 * A screen with its title in a top bar and one FORE button for [onFore], which the Play, Leaders
 * and Mesh screens hand their FORE callback. [content] gets the inner padding.
 */
@Composable
fun MeshScreenScaffold(
    title: String,
    onFore: () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                actions = { TextButton(onClick = onFore) { Text("FORE") } },
            )
        },
        content = content,
    )
}
