/*
 * Holds the rules that rank an installed version against a manifest and that vet manifest URLs,
 * and UpdateManifestParser calls requireHttpsUrl while parsing.
 */
package com.example.meshgolf.update

import java.net.URI

object UpdatePolicy {
    fun evaluate(
        installedVersionCode: Int,
        manifest: UpdateManifest
    ): UpdateState {
        require(installedVersionCode > 0) { "Installed version code must be positive" }
        // The branch order matters. With minimum 3 and version 5, installed 2 gives Required, 4
        // gives UpdateAvailable, and 5 or higher gives Current.
        return when {
            installedVersionCode < manifest.minimumSupportedCode ->
                UpdateState.Required(manifest)
            installedVersionCode < manifest.versionCode ->
                UpdateState.UpdateAvailable(manifest)
            else -> UpdateState.Current(manifest)
        }
    }

    fun requireHttpsUrl(value: String, fieldName: String): URI {
        val uri = try {
            URI(value)
        } catch (error: Exception) {
            throw ManifestFormatException("$fieldName must be a valid HTTPS URL", error)
        }

        if (!uri.isAbsolute || uri.scheme != "https" || uri.host.isNullOrBlank() ||
            uri.userInfo != null || uri.fragment != null
        ) {
            throw ManifestFormatException(
                "$fieldName must be an absolute HTTPS URL without credentials or a fragment"
            )
        }
        return uri
    }
}
