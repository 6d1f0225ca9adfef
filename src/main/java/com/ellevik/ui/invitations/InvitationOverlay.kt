/*
 * Shows an incoming invitation as a modal card over the screen and starts the invited app when the
 * view model asks for it. InvitationOverlay observes the view model's current invitation and
 * renders InvitationDialog only while that invitation is non-null. It forwards accept, decline and
 * expiry back to the view model. Separately, it collects the view model's action stream: a Launch
 * action opens the target app through launchLiveApp and is then cleared. InvitationDialog runs its
 * own one-second countdown against the invitation's expiry time and reports expiry when the
 * countdown reaches zero.
 */
package com.ellevik.ui.invitations

import android.content.Context
import android.content.Intent

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

import com.ellevik.data.model.Invitation

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

@Composable
fun InvitationOverlay(viewModel: InvitationsViewModel = hiltViewModel()) {
    val invitation by viewModel.currentInvitation.collectAsState()
    val context = LocalContext.current

    // Keyed on Unit, so the collector starts once when the overlay enters composition and survives
    // recompositions. It is cancelled when the overlay leaves composition.
    LaunchedEffect(Unit) {
        viewModel.actions.collectLatest { action ->
            if (action is InvitationAction.Launch) {
                // Falls back to appId when appPackage is blank, so in that case appId must hold a
                // package name for the launch to find an app.
                val packageName = action.invitation.appPackage.ifBlank { action.invitation.appId }
                launchLiveApp(context, packageName, action.invitation.sessionToken)
                // Runs even when launchLiveApp returned early for a missing package, so the action
                // is cleared either way.
                viewModel.clearAction()
            }
        }
    }

    AnimatedVisibility(visible = invitation != null) {
        // The explicit null check is still needed inside the block, because smart casts do not
        // apply to a delegated property such as invitation.
        if (invitation != null) {
            InvitationDialog(
                invitation = invitation!!,
                onAccept = { viewModel.acceptInvitation(invitation!!) },
                onDecline = { viewModel.declineInvitation(invitation!!) },
                onExpire = { viewModel.expireInvitation(invitation!!) }
            )
        }
    }
}

@Composable
private fun InvitationDialog(
    invitation: Invitation,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onExpire: () -> Unit
) {
    // Fixed five-minute full scale for the progress bar, so the bar shows remaining time against
    // this constant rather than against the invitation's own lifetime.
    val ttlMs = 5 * 60 * 1000L
    // Keyed on invitationId, so a new invitation starts from its own expiresAt instead of reusing
    // the previous countdown value.
    var remaining by remember(invitation.invitationId) {
        mutableStateOf(invitation.expiresAt - System.currentTimeMillis())
    }
    // For example, an expiry 90 s ahead gives 90000 / 300000 = 0.3. A past expiry clamps to 0, and
    // more than five minutes clamps to 1.
    val progress = (remaining.toFloat() / ttlMs).coerceIn(0f, 1f)

    // Restarting on a new invitationId cancels the old loop. If expiresAt has already passed, the
    // loop body never runs and onExpire fires at once. Otherwise onExpire fires after the first
    // tick where remaining is zero or below.
    LaunchedEffect(invitation.invitationId) {
        while (remaining > 0) {
            delay(1000)
            remaining = invitation.expiresAt - System.currentTimeMillis()
        }
        onExpire()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.45f)),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            shape = RoundedCornerShape(20.dp)
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    "Invitation reçue",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    "${invitation.senderName} vous invite sur ${invitation.appName.ifBlank { invitation.appId }}",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodyMedium
                )
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                // Integer division truncates, so 1999 ms remaining is shown as 1s.
                Text(
                    "Expire dans ${remaining / 1000}s",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelMedium
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(
                        onClick = onDecline,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Refuser")
                    }
                    Button(
                        onClick = onAccept,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                    ) {
                        Text("Accepter")
                    }
                }
            }
        }
    }
}

private fun launchLiveApp(context: Context, packageName: String, sessionToken: String) {
    // When the package has no launchable activity, the function returns without starting anything
    // or reporting an error.
    val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return
    // Passes this app's own package name, alongside the session token, as extras for the launched
    // app to read.
    launchIntent.putExtra("host_package", context.packageName)
    launchIntent.putExtra("session_token", sessionToken)
    launchIntent.putExtra("session_id", sessionToken)
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(launchIntent)
}
