/*
 * Hosts the app in one Activity and holds its screen state as Compose-observed fields. User
 * actions from MeshGolfApp go through the round repository, which is backed by private
 * SharedPreferences. Each result becomes the new current round and a reloaded history. While a
 * mesh session is active, each edit is also sent to nearby devices as an encoded snapshot, and
 * incoming snapshots are merged back through the repository. Starting a mesh is a three-step path:
 * requestMesh, then the permission check, then startMeshNow. The session only becomes visible once
 * the presence manager reports Discovering.
 */
package com.example.meshgolf

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.meshgolf.data.RoundCodec
import com.example.meshgolf.data.RoundRepository
import com.example.meshgolf.data.SharedPreferencesRoundStorage
import com.example.meshgolf.mesh.BleNearbyPresenceManager
import com.example.meshgolf.mesh.MeshEnvelope
import com.example.meshgolf.mesh.MeshPayloadTypes
import com.example.meshgolf.mesh.MeshSession
import com.example.meshgolf.mesh.NearbyPresenceState
import com.example.meshgolf.mesh.UnavailableReason
import com.example.meshgolf.model.Player
import com.example.meshgolf.model.RoundSnapshot
import com.example.meshgolf.theme.MeshGolfTheme
import com.example.meshgolf.update.UpdateChecker
import com.example.meshgolf.update.UpdatePolicy
import com.example.meshgolf.update.UpdateState
import java.util.UUID

class MainActivity : ComponentActivity() {

    /**
     * Assigned at the start of onCreate; every callback below depends on it, so none may run
     * earlier.
     */
    private lateinit var repository: RoundRepository
    /**
     * Holds resources that onDestroy releases with close().
     */
    private val updater = UpdateChecker()
    private lateinit var mesh: BleNearbyPresenceManager
    /**
     * A session the user asked for that has not yet reached Discovering. It waits here across the
     * permission request, and the state callback in onCreate promotes it to meshSession.
     */
    private var pendingSession: MeshSession? = null

    /**
     * Backed by mutableStateOf, so each assignment recomposes the UI. The private setters leave
     * this activity as the only writer.
     */
    private var current: RoundSnapshot? by mutableStateOf(null)
        private set
    private var history: List<RoundSnapshot> by mutableStateOf(emptyList())
        private set
    private var meshState: NearbyPresenceState by mutableStateOf(NearbyPresenceState.Idle)
        private set
    private var meshSession: MeshSession? by mutableStateOf(null)
        private set
    private var updateState: UpdateState by mutableStateOf(UpdateState.Idle)
        private set

    /**
     * The mesh starts only if every requested permission was granted. Otherwise the UI shows the
     * permissions still missing and both sessions are dropped.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.all { it }) pendingSession?.let(::startMeshNow)
        else {
            meshState = NearbyPresenceState.PermissionRequired(mesh.missingPermissions())
            pendingSession = null
            meshSession = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rounds are stored in the app-private "rounds" preferences file.
        repository = RoundRepository(
            SharedPreferencesRoundStorage(getSharedPreferences("rounds", MODE_PRIVATE))
        )
        current = repository.current()
        history = repository.history()
        // Every state is published. On Discovering, the pending session is promoted only if none
        // is active yet, so repeated Discovering updates keep the current session.
        mesh = BleNearbyPresenceManager(this, stableNodeId()) { state ->
            meshState = state
            when (state) {
                is NearbyPresenceState.Discovering -> if (meshSession == null) {
                    meshSession = pendingSession
                    pendingSession = null
                }
                // A stopped, unavailable or failed mesh leaves no session, requested or active.
                NearbyPresenceState.Idle, is NearbyPresenceState.Unavailable, is NearbyPresenceState.Failed -> {
                    meshSession = null
                    pendingSession = null
                }
                is NearbyPresenceState.PermissionRequired -> Unit
            }
        }

        enableEdgeToEdge()
        // On API 29 and later, this turns off the navigation-bar contrast scrim that would
        // otherwise draw over edge-to-edge content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced = false
        // Each update result is stored in updateState, which recomposes the UI.
        updater.check(installedVersionCode()) { updateState = it }
        setContent {
            MeshGolfTheme {
                // The AppUiState is rebuilt from the state fields on every recomposition.
                // Callbacks that change the round go through mutateRound so they reach the mesh,
                // while create and resume use runAction and are not broadcast.
                MeshGolfApp(
                    state = AppUiState(current, history, meshState, meshSession, updateState),
                    onCreateRound = ::createRound,
                    onResumeRound = { runAction { repository.resume(it, ACTOR_ID) } },
                    onFinishRound = ::finishRound,
                    onScore = { player, hole, strokes ->
                        mutateRound { repository.setScore(ACTOR_ID, player, hole, strokes) }
                    },
                    onClearScore = { player, hole ->
                        mutateRound { repository.clearScore(ACTOR_ID, player, hole) }
                    },
                    onHole = { hole -> mutateRound { repository.setCurrentHole(ACTOR_ID, hole) } },
                    onPlayer = { player ->
                        mutateRound { repository.updatePlayer(ACTOR_ID, player) }
                    },
                    onBallPosition = { player, hole, position ->
                        mutateRound { repository.setBallPosition(ACTOR_ID, player, hole, position) }
                    },
                    onContest = { sideContest ->
                        mutateRound { repository.setSideContest(ACTOR_ID, sideContest) }
                    },
                    onStartMesh = ::requestMesh,
                    onStopMesh = { mesh.stop(); meshSession = null },
                    onShareNow = ::shareRoundNow,
                    onForeAlert = ::sendFore,
                    onExport = ::shareRound,
                    onOpenApk = ::openApk,
                )
            }
        }
    }

    /**
     * The mesh stops whenever the activity leaves the foreground, so the user must start a session
     * again after returning.
     */
    override fun onStop() { mesh.stop(); meshSession = null; super.onStop() }
    override fun onDestroy() { updater.close(); super.onDestroy() }

    private fun createRound(draft: RoundDraft) {
        runAction {
            repository.create(
                draft.course,
                draft.players,
                draft.gameMode,
                ACTOR_ID,
            )
        }
    }

    /**
     * On success, the returned snapshot becomes current and history is reloaded. An
     * IllegalArgumentException or IllegalStateException becomes a toast with the error's message
     * or a fallback, and current keeps its old value. Any other exception propagates.
     */
    private fun runAction(action: () -> RoundSnapshot) {
        try {
            current = action()
            history = repository.history()
        } catch (error: IllegalArgumentException) {
            toast(error.message ?: "That change could not be saved")
        } catch (error: IllegalStateException) {
            toast(error.message ?: "That action is not available")
        }
    }

    /**
     * After runAction, whatever current holds is sent as a "snapshot" event, but only while a
     * session exists. A failed send only raises a toast; the local save stands.
     */
    private fun mutateRound(action: () -> RoundSnapshot) {
        runAction(action)
        current?.let { round ->
            if (meshSession != null && runCatching {
                    mesh.sendRoundEvent("snapshot", RoundCodec.encode(round))
                }.isFailure) toast("Saved locally; mesh send failed")
        }
    }

    /**
     * The finished snapshot is broadcast with any send failure ignored. Current is then re-read
     * from the repository instead of using the finished value. Only IllegalArgumentException is
     * caught here.
     */
    private fun finishRound() {
        try {
            val finished = repository.finish(ACTOR_ID)
            if (meshSession != null) runCatching {
                mesh.sendRoundEvent("snapshot", RoundCodec.encode(finished))
            }
            current = repository.current()
            history = repository.history()
        } catch (error: IllegalArgumentException) {
            toast(error.message ?: "The round could not be finished")
        }
    }

    private fun requestMesh(session: MeshSession) {
        // This must be stored before the permission request, because the permission callback reads
        // pendingSession to start the mesh.
        pendingSession = session
        val missing = mesh.missingPermissions()
        if (missing.isEmpty()) startMeshNow(session) else permissions.launch(missing.toTypedArray())
    }

    private fun startMeshNow(session: MeshSession) {
        try {
            // Mesh startup errors of type RuntimeException become a toast. Incoming envelopes are
            // routed to onMeshEvent.
            mesh.startSession(session, ::onMeshEvent)
        } catch (error: RuntimeException) {
            toast(error.message ?: "Mesh could not start")
        }
    }

    /**
     * Envelopes without a payload, and payload types other than FORE or the round-event snapshot
     * type, are ignored. A merged snapshot reloads both current and history from the repository.
     */
    private fun onMeshEvent(event: MeshEnvelope) {
        val payload = event.payload ?: return
        when (payload.type) {
            MeshPayloadTypes.FORE -> { vibrate(); toast("FORE alert from a nearby player") }
            "${MeshPayloadTypes.ROUND_EVENT}:snapshot" -> runCatching { repository.importRound(payload.data) }
                .onSuccess { current = repository.current(); history = repository.history() }
                .onFailure { toast("A nearby round update could not be merged") }
        }
    }

    private fun sendFore() {
        // The device vibrates locally before sending. If sendForeAlert throws, the toast says the
        // alert stayed local.
        vibrate()
        val sent = runCatching { mesh.sendForeAlert() }.isSuccess
        toast(if (sent) "FORE sent across the active mesh" else "Local FORE alert — start a mesh session to relay it")
    }

    private fun shareRoundNow() {
        // toast returns Unit, so `return toast(...)` ends the method with a message when there is
        // no round. The send is attempted even without a session, and any failure is reported.
        val round = current ?: return toast("Start or resume a round first")
        runCatching { mesh.sendRoundEvent("snapshot", RoundCodec.encode(round)) }
            .onSuccess { toast("Round shared with the active mesh") }
            .onFailure { toast("Round could not be shared") }
    }

    private fun shareRound(roundId: String) {
        // The round is exported as plain text through the system share chooser. An export error
        // only raises a toast.
        runCatching { repository.exportRound(roundId) }.onSuccess { data ->
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "Mesh Golf round")
                putExtra(Intent.EXTRA_TEXT, data)
            }
            startActivity(Intent.createChooser(intent, "Export round"))
        }.onFailure { toast("Round export failed") }
    }

    private fun openApk(url: String) {
        // Only a URL that passes requireHttpsUrl is opened; the string form of the returned value
        // is what gets parsed. Any rejection becomes a toast.
        runCatching { UpdatePolicy.requireHttpsUrl(url, "apkUrl") }
            .onSuccess { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.toString()))) }
            .onFailure { toast("The update link is not safe to open") }
    }

    private fun vibrate() {
        // API 31 and later get the default vibrator from VibratorManager; older versions use the
        // Vibrator service directly.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(VibratorManager::class.java).defaultVibrator
        } else @Suppress("DEPRECATION") getSystemService(Vibrator::class.java)
        // Repeat index -1: play the pattern once.
        vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 220, 100, 220), -1))
    }

    @Suppress("DEPRECATION")
    private fun installedVersionCode(): Int = packageManager.getPackageInfo(packageName, 0).let {
        // On API 28 and later, longVersionCode is truncated to Int to match the checker's
        // parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt() else it.versionCode
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * The first call creates an "android-<random UUID>" id and saves it in the "device"
     * preferences. Later calls return the saved id. apply() writes asynchronously, but the
     * generated value is returned right away.
     */
    private fun stableNodeId(): String {
        val preferences = getSharedPreferences("device", MODE_PRIVATE)
        preferences.getString("node_id", null)?.let { return it }
        val generated = "android-${UUID.randomUUID()}"
        preferences.edit().putString("node_id", generated).apply()
        return generated
    }

    companion object {
        /**
         * Every local edit is attributed to this one fixed actor id.
         */
        private const val ACTOR_ID = "local-android"
    }
}

/**
 * Each call gives the player a new random id and trims the name. A blank or whitespace-only team
 * id becomes null, so " " gives null and " A " gives "A".
 */
fun newPlayer(name: String, handicap: Int, teamId: String? = null): Player =
    Player(
        id = UUID.randomUUID().toString(),
        displayName = name.trim(),
        handicap = handicap,
        teamId = teamId?.trim()?.takeIf(String::isNotBlank),
    )

/**
 * For Discovering, a reported limitation takes priority over the peer-based text.
 */
fun NearbyPresenceState.displayText(): String =
    when (this) {
        NearbyPresenceState.Idle -> "Mesh is off"
        is NearbyPresenceState.PermissionRequired -> "Nearby-device permission is required"
        is NearbyPresenceState.Unavailable ->
            when (reason) {
                UnavailableReason.BleNotSupported -> "Bluetooth LE is not supported"
                UnavailableReason.BluetoothOff -> "Turn on Bluetooth to connect"
            }
        is NearbyPresenceState.Discovering ->
            limitation ?: if (peers.isEmpty()) "Looking for this session…" else "Connected mesh nearby"
        is NearbyPresenceState.Failed -> {
            // Only the first character is uppercased, so an operation of "scan" with detail
            // "timeout" reads "Scan failed: timeout".
            val label =
                operation.replaceFirstChar { char ->
                    char.uppercase()
                }
            "$label failed: $detail"
        }
    }
