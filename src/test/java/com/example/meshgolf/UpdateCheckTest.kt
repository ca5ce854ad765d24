/*
 * Runs MainActivity's update check against the local HTTPS server in UpdateServer, with the
 * installed version code set to 2. Each launch writes a version manifest to disk and serves it on
 * port 443. It points the JVM trust store at the server's store, then waits up to 20 seconds for
 * the expected banner or Settings text before asserting. The server is closed after every launch,
 * so the next launch can bind the port again.
 */
package com.example.meshgolf

import UpdateServer
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update check from MainActivity against stubs/UpdateServer.java (installed version code 2). */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The directory is created when the test class is built, and it holds both the served manifest
     * and the trust store.
     */
    private val dir = Path.of("target", "update-stub")
    private val file = Files.createDirectories(dir).resolve("version.json")

    /**
     * The sha256 value is 64 hex characters ("ab" repeated 32 times). The version name is the code
     * followed by ".0", so code 2 reads "2.0".
     */
    private fun manifest(version: Int, minimum: Int, apkUrl: String = APK) =
        """{"versionCode":$version,"versionName":"$version.0","apkUrl":"$apkUrl","sha256":"${"ab".repeat(32)}",""" +
            """"minimumSupportedCode":$minimum,"releaseNotes":"Notes"}"""

    /** Serves [json] (none: the stand-in is down), starts the app and waits for [text]. */
    private fun launch(json: String?, text: String, settings: Boolean = false, block: (ActivityScenario<MainActivity>) -> Unit = {}) {
        // When json is null, nothing is written and no server starts, so the check cannot connect.
        json?.let { Files.writeString(file, it) }
        val server = json?.let { UpdateServer.start(file, 443, dir) }
        // The trust store is set before launch because the check starts when the activity starts.
        System.setProperty("javax.net.ssl.trustStore", UpdateServer.trustStore(dir).toString())
        System.setProperty("javax.net.ssl.trustStorePassword", UpdateServer.PASSWORD)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                if (settings) compose.openTab("Settings")
                // waitUntil polls until some node shows the text and fails after 20 000 ms.
                compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
                block(it)
            }
        } finally {
            server?.close()
        }
    }

    /**
     * The banner is found by its download button, so zero nodes with that text means no banner is
     * shown.
     */
    private fun assertNoBanner() = assertEquals(0, compose.onAllNodesWithText("Open APK download").fetchSemanticsNodes().size)

    @Test
    fun bannerRequiredHasNoLaterAndOptionalHidesOnLater() {
        // The minimum supported code 3 is above the installed 2, so the update is required and no
        // Later button is offered.
        launch(manifest(3, 3), "Mesh Golf update required") {
            assertEquals(0, compose.onAllNodesWithText("Later").fetchSemanticsNodes().size)
        }
        // The minimum of 1 still supports version 2, so the banner is optional and Later dismisses
        // it.
        launch(manifest(3, 1), "A new Mesh Golf version is ready") {
            compose.onNodeWithText("Later").performClick()
            compose.waitForIdle()
            assertNoBanner()
        }
    }

    @Test
    fun settingsShowCurrentOrCouldNotCheckWithoutBanner() {
        // Version code 2 equals the installed one, so Settings reports the version as current.
        launch(manifest(2, 1), "Version 2.0 is current.", settings = true) { assertNoBanner() }
        val failed = "Could not check right now. The app remains available offline."
        // There are three failing cases: no server, an http APK link, and a manifest without
        // releaseNotes. Each one must give the could-not-check text and no banner.
        listOf(null, manifest(3, 1, "http://updates.meshgolf.example/a.apk"), manifest(3, 1).replace(""","releaseNotes":"Notes"""", ""))
            .forEach { launch(it, failed, settings = true) { assertNoBanner() } }
    }

    @Test
    fun openApkDownloadStartsViewIntentForHttpsUrl() {
        launch(manifest(3, 1), "Open APK download") { scenario ->
            compose.onNodeWithText("Open APK download").performClick()
            scenario.onActivity {
                // The click should have started a VIEW intent whose data is the https APK link
                // from the manifest.
                val intent = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals(APK, intent.dataString)
            }
        }
    }

    private companion object {
        const val APK = "https://updates.meshgolf.example/meshgolf-3.apk"
    }
}
