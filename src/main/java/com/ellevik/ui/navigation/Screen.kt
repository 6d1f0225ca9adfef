/*
 * Lists every destination as a sealed set of singletons, so a when over Screen must cover them
 * all; fixed screens return their route unchanged from createRoute.
 */
package com.ellevik.ui.navigation

sealed class Screen(val route: String) {
    data object Splash : Screen("splash") {
        fun createRoute() = route
    }

    data object Onboarding : Screen("onboarding") {
        fun createRoute() = route
    }

    data object Login : Screen("login") {
        fun createRoute() = route
    }

    data object Home : Screen("home") {
        fun createRoute() = route
    }

    data object MyNews : Screen("news") {
        fun createRoute() = route
    }

    data object Liveshop : Screen("liveshop") {
        fun createRoute() = route
    }

    data object Search : Screen("search") {
        fun createRoute() = route
    }

    data object Profile : Screen("profile") {
        fun createRoute() = route
    }

    data object Terms : Screen("terms") {
        fun createRoute() = route
    }

    // Chat uses a parameterized route.
    data object Chat : Screen("chat/{roomId}") {
        /**
         * Must match the placeholder name inside the route pattern.
         */
        const val roomIdArg = "roomId"
        /**
         * For example, roomId "42" yields "chat/42".
         */
        fun createRoute(roomId: String) = "chat/$roomId"
    }
}
