/*
 * Parses JSON update-manifest text into an UpdateManifest and throws ManifestFormatException on
 * the first problem it finds. parse turns the text into a field map and checks that the field set
 * is exact. It then reads typed values and applies range, URL and hash checks before building the
 * result.
 */
package com.example.meshgolf.update

import java.util.Locale

object UpdateManifestParser {
    private val requiredFields = setOf(
        "versionCode",
        "versionName",
        "apkUrl",
        "sha256",
        "minimumSupportedCode",
        "releaseNotes"
    )

    private val SHA_256 = Regex("^[0-9a-f]{64}$")

    fun parse(json: String): UpdateManifest {
        val fields = FlatJsonObjectParser(json).parse()
        // Both set differences are computed up front, so an unexpected key is reported before a
        // missing one, and only the first key of each set is named.
        val unexpected = fields.keys - requiredFields
        val missing = requiredFields - fields.keys

        if (unexpected.isNotEmpty()) {
            fail("Unexpected field: ${unexpected.first()}")
        }
        if (missing.isNotEmpty()) {
            fail("Missing field: ${missing.first()}")
        }

        val versionCode = requiredInt(fields, "versionCode")
        val minimumSupportedCode = requiredInt(fields, "minimumSupportedCode")
        val versionName = requiredString(fields, "versionName")
        val apkUrl = requiredString(fields, "apkUrl")
        // The digest is lowercased before the SHA_256 check, so uppercase hex digits pass and are
        // stored lowercase.
        val sha256 = requiredString(fields, "sha256").lowercase(Locale.ROOT)
        val releaseNotes = requiredString(fields, "releaseNotes")

        if (versionCode <= 0) fail("versionCode must be positive")
        if (minimumSupportedCode <= 0) fail("minimumSupportedCode must be positive")
        // For example, versionCode 5 with minimumSupportedCode 7 fails here, while 5 with 5
        // passes.
        if (minimumSupportedCode > versionCode) {
            fail("minimumSupportedCode cannot exceed versionCode")
        }
        if (versionName.isBlank() || versionName.length > 64) {
            fail("versionName must contain 1 to 64 characters")
        }
        if (releaseNotes.length > 4_000) fail("releaseNotes is too long")

        // The parsed URI is used only for the checks, and the manifest keeps the original apkUrl
        // string.
        val apkUri = UpdatePolicy.requireHttpsUrl(apkUrl, "apkUrl")
        if (!apkUri.path.endsWith(".apk", ignoreCase = true)) {
            fail("apkUrl path must end in .apk")
        }
        if (!SHA_256.matches(sha256)) {
            fail("sha256 must contain 64 hexadecimal characters")
        }

        return UpdateManifest(
            versionCode = versionCode,
            versionName = versionName,
            apkUrl = apkUrl,
            sha256 = sha256,
            minimumSupportedCode = minimumSupportedCode,
            releaseNotes = releaseNotes
        )
    }

    /**
     * getValue cannot throw here because parse has already confirmed that every required key
     * exists, so a value that is not a number gives the integer error.
     */
    private fun requiredInt(
        fields: Map<String, JsonValue>,
        name: String
    ): Int = (fields.getValue(name) as? JsonValue.Number)?.value
        ?: fail("$name must be an integer")

    private fun requiredString(
        fields: Map<String, JsonValue>,
        name: String
    ): String = (fields.getValue(name) as? JsonValue.Text)?.value
        ?: fail("$name must be a string")

    private fun fail(message: String): Nothing {
        throw ManifestFormatException(message)
    }
}
