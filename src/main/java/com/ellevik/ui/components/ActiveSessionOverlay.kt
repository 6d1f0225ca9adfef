package com.ellevik.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ellevik.ui.theme.LocalCyberpunkColors

/**
 * Bar shown over an active session: its name, the connection state and the quit button.
 */
@Composable
fun ActiveSessionOverlay(
    sessionName: String,
    isConnected: Boolean,
    onQuit: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalCyberpunkColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(12.dp)
            .background(colors.surfaceAlt, RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(sessionName, style = MaterialTheme.typography.titleMedium, color = colors.primary)
            Text(
                if (isConnected) "Connecté" else "Déconnecté",
                style = MaterialTheme.typography.labelMedium,
                color = if (isConnected) colors.primary else MaterialTheme.colorScheme.error
            )
        }
        Button(
            onClick = onQuit,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            content = quitButtonLabel
        )
    }
}
