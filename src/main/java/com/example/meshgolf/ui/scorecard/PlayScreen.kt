package com.example.meshgolf.ui.scorecard

import androidx.compose.runtime.Composable
import com.example.meshgolf.model.Player
import com.example.meshgolf.model.RoundSnapshot
import com.example.meshgolf.model.SideContest

@Composable
fun PlayScreen(
    round: RoundSnapshot,
    connectedPeers: Int,
    onScore: (String, Int, Int) -> Unit,
    onClearScore: (String, Int) -> Unit,
    onHole: (Int) -> Unit,
    onPlayer: (Player) -> Unit,
    onBallPosition: (String, Int, Double) -> Unit,
    onContest: (SideContest) -> Unit,
    onFinish: () -> Unit,
    onForeAlert: () -> Unit,
) {
    TODO()
}
