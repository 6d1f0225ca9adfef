package com.ellevik

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ellevik.app.sdk.DeepLink
import com.ellevik.app.sdk.DeepLinkHandler
import com.ellevik.ui.invitations.InvitationOverlay
import com.ellevik.ui.navigation.EllevikNavHost
import com.ellevik.ui.navigation.Screen
import com.ellevik.ui.theme.EllevikTheme
import com.google.firebase.auth.FirebaseAuth

/**
 * Launcher activity. A VIEW intent's link opens its screen; invite and unknown links, and any
 * other start, go through the usual splash.
 */
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a re-creation the navigation state is restored, so the link is not opened again.
        val deepLinkRoute = if (savedInstanceState == null) deepLinkRoute(intent) else null
        setContent {
            EllevikTheme {
                val navController = rememberNavController()
                EllevikNavHost(navController, deepLinkRoute)
                // Signing in or out changes the screen: the overlay then follows the account
                // signed in now, anew with a view model of its own.
                val screen by navController.currentBackStackEntryAsState()
                val uid = remember(screen) { FirebaseAuth.getInstance().currentUser?.uid }
                key(uid) { InvitationOverlay(hiltViewModel(key = uid)) }
            }
        }
    }

    private fun deepLinkRoute(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        val uri = intent.data ?: return null
        return when (val link = DeepLinkHandler.parse(uri)) {
            is DeepLink.Session -> Screen.Chat.createRoute(link.id)
            is DeepLink.Profile -> Screen.Profile.route
            is DeepLink.Liveshop -> Screen.Liveshop.route + "?q=" + Uri.encode(link.query.orEmpty())
            is DeepLink.Invite, null -> null
        }
    }
}
