/*
 * Models each step of an update check, from Idle and Checking to outcomes that carry the manifest,
 * or an error message.
 */
package com.example.meshgolf.update

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data class Current(val manifest: UpdateManifest) : UpdateState
    data class UpdateAvailable(val manifest: UpdateManifest) : UpdateState
    data class Required(val manifest: UpdateManifest) : UpdateState
    data class Error(val message: String) : UpdateState
}
