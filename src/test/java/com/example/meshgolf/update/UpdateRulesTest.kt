/*
 * Unit-tests the update manifest rules without the app. A valid manifest is built as JSON text,
 * single fields are swapped for bad values, and each rejection must raise ManifestFormatException
 * with the expected phrase in its message. FlatJsonObjectParser is tested on raw text for syntax
 * errors and UpdateManifestParser for per-field rules and normalization. UpdatePolicy is tested
 * for how an installed version code maps to an update state and which URLs it accepts.
 */
package com.example.meshgolf.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The manifest parser's and the update policy's rules that the app tests (UpdateCheckTest) don't take. */
class UpdateRulesTest {
    /**
     * Values are raw JSON text, so strings carry their own quotes; the sha256 is 64 uppercase hex
     * digits, and minimumSupportedCode 5 sits below versionCode 7.
     */
    private val valid = mapOf(
        "versionCode" to "7", "versionName" to "\"7.0\"", "apkUrl" to "\"https://h.example/app.APK?x=1\"",
        "sha256" to "\"${"AB".repeat(32)}\"", "minimumSupportedCode" to "5", "releaseNotes" to "\"Notes\"",
    )

    /**
     * Map plus replaces a key already in valid and appends a new one at the end, so json("extra"
     * to "1") yields the six fields followed by "extra":1.
     */
    private fun json(vararg changes: Pair<String, String>) =
        (valid + changes).entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }

    /**
     * Checks only that the message contains the phrase, so the wording around it may change
     * without breaking the test.
     */
    private fun fails(message: String, block: () -> Any) {
        val error = assertThrows(ManifestFormatException::class.java) { block() }
        assertTrue("${error.message} lacks $message", error.message!!.contains(message))
    }

    @Test
    fun parserAcceptsWhitespaceEscapesAndNormalizesSha() {
        val manifest = UpdateManifestParser.parse(
            " \n" + json("releaseNotes" to "\"\\\"\\\\\\/\\b\\f\\n\\r\\t\\u0041\"") + "\t\r\n",
        )
        assertEquals("\"\\/\b\u000C\n\r\tA", manifest.releaseNotes)
        // The uppercase digest comes back lowercased, while the URL keeps its uppercase extension
        // and its query.
        assertEquals("ab".repeat(32), manifest.sha256)
        assertEquals("https://h.example/app.APK?x=1", manifest.apkUrl)
        assertEquals(7 to 5, manifest.versionCode to manifest.minimumSupportedCode)
    }

    @Test
    fun flatJsonRejectsWhatIsNotAFlatObjectOfStringsAndIntegers() {
        // 2147483648 is one more than Int.MAX_VALUE, and 1.5 fails at the dot because after the
        // integer 1 the parser expects ','.
        listOf(
            "[]" to "Expected '{' at character 0",
            "{\"a\":1,\"a\":2}" to "Duplicate field: a",
            "{} {}" to "Unexpected content after JSON object",
            "{\"a\":07}" to "leading zero",
            "{\"a\":2147483648}" to "out of range",
            "{\"a\":true}" to "Expected string or integer",
            "{\"a\":1.5}" to "Expected ','",
            "{\"a\":\"x\u0001\"}" to "Unescaped control character",
            "{\"a\":\"x" to "Unterminated string",
            "{\"a\":\"\\x\"}" to "Invalid escape sequence",
            "{\"a\":\"\\u00G1\"}" to "Invalid Unicode escape",
        ).forEach { (source, message) -> fails(message) { FlatJsonObjectParser(source).parse() } }
    }

    @Test
    fun parserRejectsFieldsOutsideTheManifestRules() {
        // Both codes are set to 0 so the versionCode message is the one required. A single space
        // fails the 1-to-64 length rule just as 65 characters do, so whitespace alone does not
        // count.
        listOf(
            json("extra" to "1") to "Unexpected field: extra",
            json("versionCode" to "\"7\"") to "versionCode must be an integer",
            json("versionName" to "7") to "versionName must be a string",
            json("versionCode" to "0", "minimumSupportedCode" to "0") to "versionCode must be positive",
            json("minimumSupportedCode" to "0") to "minimumSupportedCode must be positive",
            json("minimumSupportedCode" to "8") to "minimumSupportedCode cannot exceed versionCode",
            json("versionName" to "\" \"") to "versionName must contain 1 to 64 characters",
            json("versionName" to "\"${"v".repeat(65)}\"") to "versionName must contain 1 to 64 characters",
            json("releaseNotes" to "\"${"n".repeat(4_001)}\"") to "releaseNotes is too long",
            json("apkUrl" to "\"https://h.example/app.zip\"") to "apkUrl path must end in .apk",
            json("sha256" to "\"${"g".repeat(64)}\"") to "sha256 must contain 64 hexadecimal characters",
        ).forEach { (source, message) -> fails(message) { UpdateManifestParser.parse(source) } }
    }

    @Test
    fun policyTestsRequiredFirstThenNewerAndRejectsNonPositiveInstalled() {
        // With versionCode 7 and minimumSupportedCode 5: installed 4 is below the minimum and must
        // update, 5 may update, 8 is already current, and 0 is refused outright.
        val manifest = UpdateManifestParser.parse(json())
        assertEquals(UpdateState.Required(manifest), UpdatePolicy.evaluate(4, manifest))
        assertEquals(UpdateState.UpdateAvailable(manifest), UpdatePolicy.evaluate(5, manifest))
        assertEquals(UpdateState.Current(manifest), UpdatePolicy.evaluate(8, manifest))
        assertThrows(IllegalArgumentException::class.java) { UpdatePolicy.evaluate(0, manifest) }
    }

    @Test
    fun requireHttpsUrlAcceptsOnlyAbsoluteHttpsWithoutCredentialsOrFragment() {
        // The result is a parsed URL whose host can be read. A space makes the text unparseable.
        // The list below parses but is rejected for plain http, an uppercase scheme, a missing
        // scheme or host, user info, or a fragment.
        assertEquals("h.example", UpdatePolicy.requireHttpsUrl("https://h.example/a.apk", "apkUrl").host)
        fails("apkUrl must be a valid HTTPS URL") { UpdatePolicy.requireHttpsUrl("https://h.example/a b.apk", "apkUrl") }
        listOf(
            "http://h.example/a.apk", "HTTPS://h.example/a.apk", "/a.apk", "https:///a.apk",
            "https://u:p@h.example/a.apk", "https://h.example/a.apk#f",
        ).forEach { fails("apkUrl must be an absolute HTTPS URL") { UpdatePolicy.requireHttpsUrl(it, "apkUrl") } }
    }
}
