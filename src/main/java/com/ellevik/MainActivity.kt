package com.ellevik

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import com.ellevik.app.sdk.DeepLink
import com.ellevik.app.sdk.DeepLinkHandler
import com.ellevik.ui.invitations.InvitationOverlay
import com.ellevik.ui.navigation.EllevikNavHost
import com.ellevik.ui.navigation.Screen
import com.ellevik.ui.theme.EllevikTheme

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
                EllevikNavHost(deepLinkRoute = deepLinkRoute)
                InvitationOverlay()
            }
        }
    }

    private fun deepLinkRoute(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        val uri = intent.data ?: return null
        return when (val link = DeepLinkHandler.parse(uri)) {
            is DeepLink.Session -> Screen.Chat.createRoute(link.id)
            is DeepLink.Profile -> Screen.Profile.route
            is DeepLink.Liveshop -> Screen.Liveshop.route
            is DeepLink.Invite, null -> null
        }
    }
}
