package com.ellevik.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ellevik.ui.auth.AuthViewModel
import com.ellevik.ui.auth.LoginScreen
import com.ellevik.ui.legal.TermsAndConditionsScreen
import com.ellevik.ui.liveshop.LiveshopViewModel
import com.ellevik.ui.onboarding.OnboardingScreen
import com.ellevik.ui.screens.MainScreen
import com.ellevik.ui.screens.splash.SplashScreen
import com.ellevik.ui.session.SessionRoomScreen
import com.ellevik.ui.splash.SplashViewModel

/**
 * The sign-out action of the navigation host, for the menu sheet and the profile screen.
 */
internal val LocalSignOut = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * Starts at the splash, which leads to onboarding, login or the terms; home follows the terms.
 * A [deepLinkRoute] replaces the splash with that route.
 */
@Composable
fun EllevikNavHost(
    navController: NavHostController = rememberNavController(),
    deepLinkRoute: String? = null,
) {
    // Taken outside the destinations, so it lives as long as the activity and its sign-out is
    // not cancelled when login replaces the screen that asked for it.
    val authViewModel: AuthViewModel = hiltViewModel()
    val signOut: () -> Unit = {
        authViewModel.signOut()
        navController.navigate(Screen.Login.route) {
            popUpTo(navController.graph.id) { inclusive = true }
        }
    }

    CompositionLocalProvider(LocalSignOut provides signOut) {
        NavHost(navController = navController, startDestination = Screen.Splash.route) {
            composable(Screen.Splash.route) {
                SplashScreen(onFinish = { loggedIn, seen ->
                    val next = when {
                        !seen -> Screen.Onboarding.route
                        !loggedIn -> Screen.Login.route
                        else -> Screen.Terms.route
                    }
                    navController.navigate(next) {
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                })
            }
            composable(Screen.Onboarding.route) {
                val splashViewModel: SplashViewModel = hiltViewModel()
                OnboardingScreen(onFinished = {
                    val next = if (splashViewModel.isLoggedIn()) Screen.Terms.route else Screen.Login.route
                    navController.navigate(next) {
                        popUpTo(Screen.Onboarding.route) { inclusive = true }
                    }
                })
            }
            composable(Screen.Login.route) {
                LoginScreen(onLoginSuccess = {
                    navController.navigate(Screen.Terms.route) {
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                })
            }
            composable(Screen.Terms.route) {
                TermsAndConditionsScreen(
                    onAccepted = {
                        navController.navigate(Screen.Home.route) {
                            popUpTo(Screen.Terms.route) { inclusive = true }
                        }
                    },
                    onRequireLogin = {
                        navController.navigate(Screen.Login.route) {
                            popUpTo(Screen.Terms.route) { inclusive = true }
                        }
                    },
                )
            }
            composable(Screen.Home.route) {
                MainScreen(navController, Screen.Home.route, ScreenContents.homeContent)
            }
            composable(Screen.MyNews.route) {
                MainScreen(navController, Screen.MyNews.route, ScreenContents.myNewsContent)
            }
            // A liveshop link's query fills the search of the shop it opens.
            composable(
                Screen.Liveshop.route + "?q={q}",
                arguments = listOf(navArgument("q") { nullable = true }),
            ) { entry ->
                entry.arguments?.getString("q")?.let { query ->
                    val shop: LiveshopViewModel = hiltViewModel()
                    LaunchedEffect(shop) { shop.updateSearchQuery(query) }
                }
                MainScreen(navController, Screen.Liveshop.route, ScreenContents.liveshopContent)
            }
            composable(Screen.Search.route) {
                MainScreen(navController, Screen.Search.route, ScreenContents.searchContent)
            }
            composable(Screen.Profile.route) {
                MainScreen(navController, Screen.Profile.route, ScreenContents.profileContent)
            }
            composable(Screen.Chat.route) { entry ->
                SessionRoomScreen(
                    roomId = entry.arguments?.getString(Screen.Chat.roomIdArg).orEmpty(),
                    // A room opened by a link has nothing to go back to: leaving shows home.
                    onLeave = {
                        if (navController.previousBackStackEntry != null) navController.popBackStack()
                        else navController.navigate(Screen.Home.route) {
                            popUpTo(navController.graph.id) { inclusive = true }
                        }
                    },
                )
            }
        }
    }

    if (deepLinkRoute != null) {
        LaunchedEffect(deepLinkRoute) {
            navController.navigate(deepLinkRoute) {
                popUpTo(Screen.Splash.route) { inclusive = true }
            }
        }
    }
}
