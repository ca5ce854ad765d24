/*
 * Confirmation dialog in front of a FORE alert: Cancel, a tap outside and the back gesture all
 * call onDismiss, and only the Send FORE button calls onConfirm.
 */
package com.example.meshgolf.ui.alert

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Asks before a FORE alert goes out; only [onConfirm] sends it. */
@Composable
fun ForeAlertDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("FORE!") },
        text = { Text("Warn nearby players of a ball heading their way?") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Send FORE") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
