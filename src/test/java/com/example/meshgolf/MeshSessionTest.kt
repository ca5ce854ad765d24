/*
 * Drives the Mesh tab end to end through MainActivity with the RecordingBluetoothManager shadow in
 * place and a FakePhone that joins session "club" with code "1234". The tests cover the permission
 * request and the start and stop cycle, the Bluetooth-off message, round snapshots in both
 * directions including one sealed with a wrong code, and FORE alerts in both directions. Each test
 * starts the mesh through startMesh, which enters the ID and code the phone uses. The phone's
 * appear, send, write and received calls then act as the other end of the link.
 */
package com.example.meshgolf

import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.os.Looper
import android.os.VibratorManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.meshgolf.data.InMemoryRoundStorage
import com.example.meshgolf.data.RoundCodec
import com.example.meshgolf.data.RoundRepository
import com.example.meshgolf.mesh.FakePhone
import com.example.meshgolf.mesh.MeshProtocol
import com.example.meshgolf.mesh.MeshSessionCrypto
import com.example.meshgolf.mesh.RecordingBluetoothManager
import com.example.meshgolf.mesh.bluetoothRadio
import com.example.meshgolf.mesh.grantRadioPermissions
import com.example.meshgolf.model.BuiltInCourses
import com.example.meshgolf.model.GameMode
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Every test in this class runs with RecordingBluetoothManager installed as a shadow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingBluetoothManager::class])
class MeshSessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** With [radioOn] set, the radio is switched on or off and its permissions granted first. */
    private fun startMesh(radioOn: Boolean? = null) {
        // Radio state and permissions are set before the tab opens, so the start press already
        // sees them; with null nothing is granted, which the first test relies on to get the
        // permission request.
        radioOn?.let { bluetoothRadio(on = it); grantRadioPermissions() }
        compose.openTab("Mesh")
        // Fields are found by label; "club" and "1234" must match what phone() joins, or the
        // phone's packets would be dropped.
        compose.onNodeWithText("Mesh ID").performTextReplacement("club")
        compose.onNodeWithText("Encryption code").performTextReplacement("1234")
        compose.onNodeWithText("Start secure mesh").performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * performScrollToNode fails the test when no node has the text, so shows() doubles as an
     * assertion and returns the node so it can be clicked.
     */
    private fun shows(text: String) =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)).let { compose.onNodeWithText(text) }

    /**
     * The last two parts of this id show up in the UI as "Phone …44:55".
     */
    private fun phone() = FakePhone("00:11:22:33:44:55", "club", "1234")

    @Test
    fun createAsksForPermissionsThenRunsListsNearbyPhonesAndStops() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            bluetoothRadio(on = true)
            // The radio is on but nothing is granted yet, so pressing start must request
            // permissions.
            startMesh()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                // On API 31 and above, the three Bluetooth permissions are requested together.
                assertEquals(setOf(BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT), request.requestedPermissions.toSet())
                grantRadioPermissions()
                // IntArray(3) holds three zeros, and 0 is PERMISSION_GRANTED, so all three
                // requests come back granted.
                @Suppress("DEPRECATION")
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3))
            }
            shows("Looking for this session…")
            // Once the phone appears, its row must show its short id, the Connected phase and its
            // signal strength.
            phone().appear()
            listOf("Phone …44:55", "Connected", "-60 dBm").forEach(::shows)
            shows("Stop").performClick()
            shows("Mesh is off")
            // Starting again after Stop must work, since stopping releases the whole previous
            // session.
            shows("Start secure mesh").performClick()
            shows("Looking for this session…")
            // Taking the activity down to CREATED and back must leave the mesh off.
            scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            shows("Mesh is off")
        }
    }

    @Test
    fun bluetoothOffAsksToTurnItOn() {
        ActivityScenario.launch(MainActivity::class.java).use {
            startMesh(radioOn = false)
            // With the radio off, startSession reports BluetoothOff, which the tab shows as this
            // prompt.
            shows("Turn on Bluetooth to connect")
        }
    }

    @Test
    fun roundSnapshotsTravelBothWaysUntilAcknowledgedAndOnlyWithTheSessionCode() {
        ActivityScenario.launch(MainActivity::class.java).use {
            startMesh(radioOn = true)
            val phone = phone().apply { appear() }
            val remote = RoundRepository(InMemoryRoundStorage())
            // Ann and Bo have initials A and B, which name the tags increase_A and score_B used
            // below.
            val round = remote.create(BuiltInCourses.lavaLinks, listOf(newPlayer("Ann", 0), newPlayer("Bo", 0)), GameMode.STROKE, "phone")
            phone.send("round-event:snapshot", RoundCodec.encode(round))
            compose.openTab("Play")
            // Raising Ann's hole-1 score makes this device send a snapshot, and single fails
            // unless the phone got exactly one.
            compose.onNodeWithTag("increase_A").performClick()
            compose.waitForIdle()
            val shared = phone.received().single { it.deliver?.type == "round-event:snapshot" }
            assertEquals(1, RoundCodec.decode(shared.deliver!!.data).score(round.players[0].id, 1))
            // Advancing one second covers two 500 ms retry periods, so any resends due in that
            // time run before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertTrue(phone.received().any { it.envelope.eventId == shared.envelope.eventId })

            // This snapshot adds Bo's hole-1 score of 4, which the screen must take over.
            phone.send("round-event:snapshot", RoundCodec.encode(remote.setScore("phone", round.players[1].id, 1, 4)))
            // Same session id but code 9999: this raw packet must be dropped, so Bo's hole 2 stays
            // unscored.
            val stranger = MeshProtocol("stranger", MeshSessionCrypto("club", "9999"))
            val forged = remote.setScore("phone", round.players[1].id, 2, 5)
            phone.write(stranger.createEvent("round-event:snapshot", RoundCodec.encode(forged)).second)
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("score_B"))
            compose.onNodeWithTag("score_B").assertTextEquals("4")
            compose.openTab("Leaders")
            // Each player has only hole 1 entered; had the forged snapshot been applied, Bo would
            // show two holes.
            compose.onAllNodesWithText("1 holes entered").assertCountEquals(2)
        }
    }

    @Test
    fun foreTravelsBothWays() {
        ActivityScenario.launch(MainActivity::class.java).use {
            startMesh(radioOn = true)
            val phone = phone().apply { appear() }
            // An incoming FORE must raise a toast and start the default vibrator.
            phone.send("fore", "FORE")
            assertEquals("FORE alert from a nearby player", ShadowToast.getTextOfLatestToast())
            val vibrator = ApplicationProvider.getApplicationContext<android.app.Application>()
                .getSystemService(VibratorManager::class.java).defaultVibrator
            assertTrue(shadowOf(vibrator).isVibrating)
            // The top-bar FORE only opens the confirmation dialog; the alert goes out on Send
            // FORE.
            compose.onNodeWithText("FORE").performClick()
            compose.onNodeWithText("Send FORE").performClick()
            assertEquals("FORE sent across the active mesh", ShadowToast.getTextOfLatestToast())
            // single fails unless exactly one delivered event reached the phone, and its type must
            // be "fore".
            assertEquals("fore", phone.received().single { it.deliver != null }.deliver?.type)
        }
    }
}
