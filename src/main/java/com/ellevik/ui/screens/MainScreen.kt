/*
 * Wraps a screen's content in a modal bottom-sheet menu and a scaffold with a bottom navigation
 * bar, both navigating through one NavController. MainScreen owns the sheet state and coroutine
 * scope. The openMenu lambda built from them goes to the bar's quick action and to the caller's
 * content, so either can raise the sheet. MenuSheet and MenuItem only render entries and forward
 * clicks to MainScreen's callbacks.
 */
package com.ellevik.ui.screens

import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.ellevik.overlay.OverlayController
import com.ellevik.ui.components.BottomNavigationBar
import com.ellevik.ui.navigation.LocalSignOut
import com.ellevik.ui.navigation.Screen
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun MainScreen(
    navController: NavController,
    currentRoute: String,
    content: @Composable (openMenu: () -> Unit) -> Unit,
) {
    // The sheet starts hidden, and skipHalfExpanded makes show() go straight to full expansion. A
    // damping ratio of 0.5 is below 1, so the sheet overshoots slightly before settling.
    val sheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Hidden,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
        skipHalfExpanded = true,
    )
    val scope = rememberCoroutineScope()
    // show() suspends while it animates, so it runs in a coroutine from rememberCoroutineScope,
    // which is cancelled when MainScreen leaves the composition.
    val openMenu: () -> Unit = { scope.launch { sheetState.show() } }
    val signOut = LocalSignOut.current

    ModalBottomSheetLayout(
        sheetState = sheetState,
        sheetContent = {
            MenuSheet(
                onNavigate = { route ->
                    scope.launch { sheetState.hide() }
                    if (route != currentRoute) {
                        // Checking against currentRoute skips navigating to the screen already
                        // shown, and launchSingleTop keeps a second copy of the top destination
                        // off the back stack.
                        navController.navigate(route) { launchSingleTop = true }
                    }
                },
                onSignOut = {
                    scope.launch {
                        // The hide animation runs in its own coroutine, so signOut() below is
                        // called at once without waiting for the sheet to close.
                        sheetState.hide()
                    }
                    signOut()
                }
            )
        },
    ) {
        Scaffold(bottomBar = {
            BottomNavigationBar(
                currentRoute = currentRoute,
                onNavigate = { route ->
                    if (route != currentRoute) {
                        navController.navigate(route) { launchSingleTop = true }
                    }
                },
                onQuickAction = openMenu,
            )
        }) { padding ->
            Box(Modifier.padding(padding)) {
                // Content receives openMenu so its own controls can open the same sheet.
                content(openMenu)
            }
        }
    }
}

@Composable
private fun MenuSheet(
    onNavigate: (String) -> Unit,
    onSignOut: () -> Unit,
) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A centered 48 by 4 dp bar in the secondary colour, drawn as the sheet's handle.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(width = 48.dp, height = 4.dp)
                .background(MaterialTheme.colorScheme.secondary),
        )

        MenuItem("My news") { onNavigate(Screen.MyNews.route) }
        MenuItem("Nouvelle Live") { onNavigate(Screen.Liveshop.route) }
        MenuItem("Recherche") { onNavigate(Screen.Search.route) }
        // This entry builds its route with createRoute and the argument "live" instead of a fixed
        // route.
        MenuItem("Rejoindre une Live") { onNavigate(Screen.Chat.createRoute("live")) }
        MenuItem("Paramètres") { onNavigate(Screen.Profile.route) }
        // The two overlay entries call OverlayController directly with this composition's Context,
        // and do not hide the sheet.
        MenuItem("Activer la poignée") { OverlayController.requestOverlayAndStart(context) }
        MenuItem("Désactiver la poignée") { OverlayController.stopOverlay(context) }
        MenuItem("Déconnexion") { onSignOut() }

        Spacer(Modifier.height(4.dp))
    }
}

@Composable
private fun MenuItem(label: String, onClick: () -> Unit) {
    // Because clickable comes before padding, the tap area includes the 6 dp vertical padding.
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 6.dp),
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.titleMedium,
    )
}
