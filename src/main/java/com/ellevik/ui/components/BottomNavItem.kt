/*
 * Holds one bottom navigation entry: base route, navigation target and icon.
 */
package com.ellevik.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItem(
    val baseRoute: String,
    val navigateRoute: String,
    val icon: ImageVector
) {
    /**
     * Copies baseRoute; being declared in the body, it is excluded from equals and hashCode.
     */
    val route: String = baseRoute
}
