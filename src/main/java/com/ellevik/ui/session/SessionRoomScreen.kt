package com.ellevik.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.ellevik.config.AppConfig
import com.ellevik.ui.components.ActiveSessionOverlay
import com.ellevik.ui.theme.LocalCyberpunkColors

@Composable
fun SessionRoomScreen(
    roomId: String,
    onLeave: () -> Unit,
    viewModel: SessionViewModel = hiltViewModel()
) {
    val state by viewModel.sessionState.collectAsState()
    val connected by viewModel.connectionState.collectAsState()
    val colors = LocalCyberpunkColors.current

    // The view model connects only when the session document is marked active.
    LaunchedEffect(roomId) {
        viewModel.connectToSession(roomId, AppConfig.socketUrl)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Session $roomId", style = MaterialTheme.typography.headlineMedium, color = colors.primary)
            Text(
                "Dernière action : ${state.lastAction?.payload?.toString() ?: "aucune"}",
                style = MaterialTheme.typography.bodyMedium,
                color = colors.secondary
            )
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(state.messages) { chat ->
                    Text(
                        "${chat.senderId.ifBlank { "?" }} : ${chat.message}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                }
            }
        }
        ActiveSessionOverlay(
            sessionName = roomId,
            isConnected = connected,
            onQuit = {
                viewModel.leaveSession()
                onLeave()
            },
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}
