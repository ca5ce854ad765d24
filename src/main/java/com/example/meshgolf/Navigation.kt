/*
 * Renders the app shell, with an update banner above whichever of five screens is selected in an
 * adaptive navigation scaffold. All data arrives in one AppUiState and every user action leaves
 * through a callback parameter, so the composable itself holds only two pieces of saveable state:
 * the selected tab and whether the fore-alert dialog is open. Play, Leaders and Mesh all open the
 * same dialog by setting that flag, and onForeAlert runs only when the user confirms it. The Play
 * tab gets a connected-peer count derived from the mesh state.
 */
package com.example.meshgolf

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GolfCourse
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material.icons.rounded.Leaderboard
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.meshgolf.mesh.MeshSession
import com.example.meshgolf.mesh.NearbyPresenceState
import com.example.meshgolf.mesh.PeerConnection
import com.example.meshgolf.model.Player
import com.example.meshgolf.model.SideContest
import com.example.meshgolf.ui.alert.ForeAlertDialog
import com.example.meshgolf.ui.history.HistoryScreen
import com.example.meshgolf.ui.leaderboard.LeaderboardScreen
import com.example.meshgolf.ui.mesh.MeshScreen
import com.example.meshgolf.ui.scorecard.PlayScreen
import com.example.meshgolf.ui.settings.SettingsScreen
import com.example.meshgolf.ui.setup.RoundSetupScreen
import com.example.meshgolf.ui.update.UpdateBanner
import com.example.meshgolf.update.UpdateState

/**
 * Pairs a destination with the text and icon of its navigation item; the label also serves as the
 * icon's content description.
 */
private data class DestinationItem(
    val key: MeshDestination,
    val label: String,
    val icon: ImageVector,
)

/**
 * Navigation items appear in this list's order, and a destination left out of it would have no
 * item and could never be selected.
 */
private val destinations = listOf(
    DestinationItem(MeshDestination.Play, "Play", Icons.Rounded.GolfCourse),
    DestinationItem(MeshDestination.Leaders, "Leaders", Icons.Rounded.Leaderboard),
    DestinationItem(MeshDestination.Mesh, "Mesh", Icons.Rounded.Hub),
    DestinationItem(MeshDestination.History, "History", Icons.Rounded.History),
    DestinationItem(MeshDestination.Settings, "Settings", Icons.Rounded.Settings)
)

/**
 * Every parameter has a default: a state with no round, empty history and idle mesh and update
 * status, plus no-op callbacks. A bare call therefore renders the round setup screen on the Play
 * tab.
 */
@Composable
fun MeshGolfApp(
    state: AppUiState = AppUiState(null, emptyList(), NearbyPresenceState.Idle, null, UpdateState.Idle),
    onCreateRound: (RoundDraft) -> Unit = {},
    onResumeRound: (String) -> Unit = {},
    onFinishRound: () -> Unit = {},
    onScore: (String, Int, Int) -> Unit = { _, _, _ -> },
    onClearScore: (String, Int) -> Unit = { _, _ -> },
    onHole: (Int) -> Unit = {},
    onPlayer: (Player) -> Unit = {},
    onBallPosition: (String, Int, Double) -> Unit = { _, _, _ -> },
    onContest: (SideContest) -> Unit = {},
    onStartMesh: (MeshSession) -> Unit = {},
    onStopMesh: () -> Unit = {},
    onShareNow: () -> Unit = {},
    onForeAlert: () -> Unit = {},
    onExport: (String) -> Unit = {},
    onOpenApk: (String) -> Unit = {}
) {
    // The selection is stored as the enum constant's name, a plain String that rememberSaveable
    // can restore after recreation, and valueOf turns it back into a destination below.
    var selected by rememberSaveable { mutableStateOf(MeshDestination.Play.name) }
    // Saved as well, so a fore-alert dialog that was open before a configuration change is shown
    // again afterwards.
    var showForeAlert by rememberSaveable { mutableStateOf(false) }
    // selected is only ever assigned from MeshDestination names, so valueOf always finds a
    // matching constant.
    val destination = MeshDestination.valueOf(selected)
    // The scaffold chooses a bottom bar, rail or drawer from the window size, and both bar and
    // rail are given the surface colour so they stand apart from the background.
    NavigationSuiteScaffold(
        navigationSuiteItems = {
            destinations.forEach { item ->
                item(
                    selected = destination == item.key,
                    onClick = { selected = item.key.name },
                    icon = { Icon(item.icon, item.label) },
                    label = { Text(item.label) }
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
        navigationSuiteColors = NavigationSuiteDefaults.colors(
            navigationRailContainerColor = MaterialTheme.colorScheme.surface,
            navigationBarContainerColor = MaterialTheme.colorScheme.surface
        )
    ) {
        Column(Modifier.fillMaxSize()) {
            // The status-bar inset is applied to the banner only, because it is the topmost
            // element of the content.
            UpdateBanner(
                state = state.update,
                onOpenApk = onOpenApk,
                modifier = Modifier
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 12.dp, vertical = 4.dp)
            )
            // weight(1f) gives the selected screen all the height left after the banner has been
            // measured.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                when (destination) {
                    // A null round falls through the elvis to RoundSetupScreen, so this tab shows
                    // setup until the caller supplies a round. PlayScreen's fore request only
                    // opens the local dialog and sends nothing yet.
                    MeshDestination.Play -> state.round?.let { round ->
                        PlayScreen(
                            round = round,
                            connectedPeers = connectedPeers(state.mesh),
                            onScore = onScore,
                            onClearScore = onClearScore,
                            onHole = onHole,
                            onPlayer = onPlayer,
                            onBallPosition = onBallPosition,
                            onContest = onContest,
                            onFinish = onFinishRound,
                            onForeAlert = { showForeAlert = true }
                        )
                    } ?: RoundSetupScreen(onCreate = onCreateRound)
                    // latest is the first history entry, or null when history is empty.
                    MeshDestination.Leaders -> LeaderboardScreen(
                        active = state.round,
                        latest = state.history.firstOrNull(),
                        onFore = { showForeAlert = true }
                    )
                    // suggestedSessionId is null while no round is active.
                    MeshDestination.Mesh -> MeshScreen(
                        state = state.mesh,
                        session = state.session,
                        suggestedSessionId = state.round?.roundId,
                        onStart = onStartMesh,
                        onStop = onStopMesh,
                        onShareNow = onShareNow,
                        onFore = { showForeAlert = true }
                    )
                    // Resuming passes the id straight to onResumeRound and leaves selected
                    // unchanged, so the History tab stays visible afterwards.
                    MeshDestination.History -> HistoryScreen(
                        history = state.history,
                        onResume = onResumeRound,
                        onExport = onExport
                    )
                    // Settings receives only the update state and no callbacks.
                    MeshDestination.Settings -> SettingsScreen(state.update)
                }
            }
        }
    }
    // On confirm the flag is cleared before onForeAlert runs, while dismissing only clears it, so
    // a cancelled alert never reaches the caller.
    if (showForeAlert) {
        ForeAlertDialog(
            onDismiss = { showForeAlert = false },
            onConfirm = {
                showForeAlert = false
                onForeAlert()
            }
        )
    }
}

// Number of nearby peers that are currently connected; zero unless discovering.
private fun connectedPeers(mesh: NearbyPresenceState): Int =
    (mesh as? NearbyPresenceState.Discovering)?.peers
        ?.count { it.connection == PeerConnection.Connected }
        ?: 0
