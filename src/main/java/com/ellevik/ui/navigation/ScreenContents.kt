/*
 * Fixed screen bodies that share one composable signature, so a host can render any destination
 * the same way.
 */
package com.ellevik.ui.navigation

import androidx.compose.runtime.Composable
import com.ellevik.ui.liveshop.LiveshopScreen
import com.ellevik.ui.news.MyNewsScreen
import com.ellevik.ui.profile.ProfileScreen
import com.ellevik.ui.screens.HomeScreen
import com.ellevik.ui.search.SearchScreen

// Shared composable screen contents; each one receives the open-menu callback.
internal object ScreenContents {

    val myNewsContent: @Composable (() -> Unit) -> Unit = { _ ->
        MyNewsScreen()
    }

    /**
     * Only the home screen forwards the callback; the other entries discard it, so the menu opens
     * from home alone.
     */
    val homeContent: @Composable (() -> Unit) -> Unit = { onOpenMenu ->
        HomeScreen(onOpenMenu = onOpenMenu)
    }

    val liveshopContent: @Composable (() -> Unit) -> Unit = { _ ->
        LiveshopScreen()
    }

    val searchContent: @Composable (() -> Unit) -> Unit = { _ ->
        SearchScreen()
    }

    /**
     * The profile screen's sign-out is the navigation host's: sign out, then show login.
     */
    val profileContent: @Composable (() -> Unit) -> Unit = { _ ->
        ProfileScreen(LocalSignOut.current)
    }
}
