/*
 * Renders the home screen, which has a search field, a list of live sessions from
 * LiveSessionViewModel, a button that opens a public-or-private dialog, and an upward swipe that
 * calls onOpenMenu. Each search edit is kept in local state for the text field and also passed to
 * the view model's updateQuery. The list shows whatever the view model's filtered flow emits.
 * SessionRow draws one card per session and uses plain shapes in place of images whose URLs are
 * empty.
 */
package com.ellevik.ui.screens

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.ellevik.R
import com.ellevik.ads.AdManager
import com.ellevik.ui.sessions.LiveSessionUi
import com.ellevik.ui.sessions.LiveSessionViewModel

/**
 * Takes only the menu callback, because the view model comes from Hilt inside the function, so
 * callers pass nothing else.
 */
@Composable
fun HomeScreen(
    onOpenMenu: () -> Unit
) {
    val context = LocalContext.current

    // Keyed on Unit, so the ad setup runs once when the screen enters composition and not on each
    // recomposition. It runs again only if the screen leaves composition and comes back. Consent
    // and interstitial loading need an Activity, so with any other Context only initialize is
    // called.
    LaunchedEffect(Unit) {
        AdManager.initialize(context)
        if (context is Activity) {
            AdManager.requestConsent(context)
            AdManager.loadInterstitial(context)
        }
    }

    // Running total of vertical drag in pixels for the current gesture, where upward movement is
    // negative. Example: drags of -60, -50 and -40 sum to -150, which is below -140, so the menu
    // opens, while a total of -100 would not. The total is reset to 0 at each drag end.
    var slideOffset by remember { mutableStateOf(0f) }
    // hiltViewModel scopes the instance to the current ViewModelStoreOwner, so the same view model
    // outlives recompositions.
    val viewModel: LiveSessionViewModel = hiltViewModel()
    // collectAsState recomposes the list each time filtered emits a new value.
    val sessions by viewModel.filtered.collectAsState()
    var search by remember { mutableStateOf("") }
    var showVisibilityDialog by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .pointerInput(Unit) {
                // A long enough upward swipe opens the menu.
                detectVerticalDragGestures(
                    onVerticalDrag = { _, dragAmount -> slideOffset += dragAmount },
                    onDragEnd = {
                        if (slideOffset < -140f) {
                            onOpenMenu()
                        }
                        slideOffset = 0f
                    }
                )
            }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "Live session",
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.primary
            )

            // Each keystroke first updates the local text and then sends the same value to the
            // view model's query. The label is the literal "#" character.
            OutlinedTextField(
                value = search,
                onValueChange = {
                    search = it
                    viewModel.updateQuery(it)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = "#") }
            )

            // Only opens the dialog. No session is created until one of the dialog buttons is
            // pressed.
            Button(
                onClick = { showVisibilityDialog = true }
            ) {
                Text(stringResource(R.string.add_session))
            }

            // As the last child of the Column, the list takes the remaining height below the field
            // and the button.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keys rows by session id so each row keeps its state and position when the filter
                // changes. Ids must be unique within the list, because LazyColumn throws on
                // duplicate keys.
                items(sessions, key = { it.id }) { session ->
                    SessionRow(item = session)
                }
            }
        }

        // Confirm creates a public session and dismiss creates a private one. Tapping outside or
        // pressing back only closes the dialog and creates nothing. Both buttons hide the dialog
        // before creating, so a second tap cannot create another session. The interstitial, when
        // one is loaded, shows first and the session is created once it closes.
        val createSession = { isPublic: Boolean ->
            val create = { viewModel.createSession(isPublic = isPublic) }
            if (context is Activity) AdManager.showAdBeforeAction(context, create) else create()
        }
        // The dialog is composed only while the flag is true, and every way of leaving it sets the
        // flag back to false.
        if (showVisibilityDialog) {
            AlertDialog(
                onDismissRequest = { showVisibilityDialog = false },
                title = { Text(stringResource(R.string.session_visibility)) },
                text = {},
                confirmButton = {
                    Button(
                        onClick = {
                            showVisibilityDialog = false
                            createSession(true)
                        }
                    ) {
                        Text(stringResource(R.string.public_session))
                    }
                },
                dismissButton = {
                    Button(
                        onClick = {
                            showVisibilityDialog = false
                            createSession(false)
                        }
                    ) {
                        Text(stringResource(R.string.private_session))
                    }
                }
            )
        }
    }
}

/**
 * Shows one session card, with a 140 dp media area above the host avatar, app name and host name.
 * It reads only fields of LiveSessionUi and takes no callbacks, so rows do not respond to taps.
 */
@Composable
private fun SessionRow(item: LiveSessionUi) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colorScheme.surface,
                shape = RoundedCornerShape(12.dp)
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .background(
                    color = MaterialTheme.colorScheme.secondary.copy(alpha = 0.18f),
                    shape = RoundedCornerShape(10.dp)
                )
        ) {
            // With an empty thumbnail URL only the box tinted at 18% alpha shows. Otherwise the
            // image fills the box, and the app name is its content description.
            if (item.thumbnailUrl.isNotEmpty()) {
                AsyncImage(
                    model = item.thumbnailUrl,
                    contentDescription = item.appName,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Both branches produce the same 36 dp circle, so the names stay aligned whether or
            // not the avatar URL is empty.
            if (item.hostAvatarUrl.isNotEmpty()) {
                AsyncImage(
                    model = item.hostAvatarUrl,
                    contentDescription = item.hostName,
                    modifier = Modifier
                        .clip(CircleShape)
                        .height(36.dp)
                        .width(36.dp)
                )
            } else {
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .height(36.dp)
                        .width(36.dp)
                        .background(Color.DarkGray)
                )
            }

            // The app name sits above the host name, and the host name is drawn at 70% opacity so
            // it reads as secondary.
            Column(verticalArrangement = Arrangement.Top) {
                Text(
                    text = item.appName,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                Text(
                    text = item.hostName,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
