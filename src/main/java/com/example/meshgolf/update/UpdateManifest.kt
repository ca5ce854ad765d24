/*
 * Immutable record of one parsed update manifest's version, download and notes fields.
 */
package com.example.meshgolf.update

data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val minimumSupportedCode: Int,
    val releaseNotes: String,
)
