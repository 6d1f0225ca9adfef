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
internal object `ComposableSingletons$AppNavHostKt` {

    val `lambda$1592037276`: @Composable (() -> Unit) -> Unit = { _ ->
        MyNewsScreen()
    }

    /**
     * Only the home screen forwards the callback; the other entries discard it, so the menu opens
     * from home alone.
     */
    val `lambda$-771804386`: @Composable (() -> Unit) -> Unit = { onOpenMenu ->
        HomeScreen(onOpenMenu = onOpenMenu)
    }

    val `lambda$193758431`: @Composable (() -> Unit) -> Unit = { _ ->
        LiveshopScreen()
    }

    val `lambda$1159321248`: @Composable (() -> Unit) -> Unit = { _ ->
        SearchScreen()
    }

    /**
     * The profile screen's sign-out is the navigation host's: sign out, then show login.
     */
    val `lambda$-1204520414`: @Composable (() -> Unit) -> Unit = { _ ->
        ProfileScreen(LocalSignOut.current)
    }
}
