/*
 * Draws a bottom navigation bar with four route icons, two on each side of a raised circular add
 * button. The caller passes the current route, which decides the highlighted icon, and an optional
 * map of badge counts. Taps on icons go back through onNavigate with each item's navigation route.
 * The centre button calls onQuickAction. NavIcon animates the tint and size of the selected icon
 * and shows a plain badge dot when its count is above zero.
 */
package com.ellevik.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.ellevik.ui.navigation.Screen
import com.ellevik.ui.theme.LocalCyberpunkColors

@Composable
fun BottomNavigationBar(
    currentRoute: String,
    onNavigate: (String) -> Unit,
    onQuickAction: () -> Unit,
    badgeCounts: Map<String, Int> = emptyMap()
) {
    val colors = LocalCyberpunkColors.current

    // Order matters here, because the first two entries go left of the centre button. Chat is the
    // only entry whose second value is createRoute("global") rather than its plain route.
    val items = listOf(
        BottomNavItem(Screen.Home.route, Screen.Home.route, Icons.Filled.Home),
        BottomNavItem(Screen.Liveshop.route, Screen.Liveshop.route, Icons.Filled.Videocam),
        BottomNavItem(Screen.Chat.route, Screen.Chat.createRoute("global"), Icons.Filled.ChatBubble),
        BottomNavItem(Screen.Profile.route, Screen.Profile.route, Icons.Filled.Person)
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With four items, take(2) places Home and Liveshop on the left and drop(2) places Chat
        // and Profile on the right. A fifth item would put three on the right.
        items.take(2).forEach { item ->
            val selected = currentRoute == item.baseRoute
            // A route with no key in badgeCounts falls back to 0, so it shows no badge. Keys must
            // match item.route, not baseRoute.
            val badgeCount = badgeCounts[item.route] ?: 0
            // remember keyed on onNavigate and item reuses the same click lambda across
            // recompositions and rebuilds it only when either key changes.
            NavIcon(item, selected, badgeCount, remember(onNavigate, item) { { onNavigate(item.navigateRoute) } })
        }

        // Center quick action button
        Box(
            modifier = Modifier
                .size(54.dp)
                .shadow(8.dp, CircleShape)
                .background(colors.primary, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            IconButton(onClick = onQuickAction) {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = "Quick Action",
                    tint = colors.background,
                    modifier = Modifier.size(28.dp)
                )
            }
        }

        // This mirrors the left-side loop, so the selection, badge and click rules stay the same
        // on both sides.
        items.drop(2).forEach { item ->
            val selected = currentRoute == item.baseRoute
            val badgeCount = badgeCounts[item.route] ?: 0
            NavIcon(item, selected, badgeCount, remember(onNavigate, item) { { onNavigate(item.navigateRoute) } })
        }
    }
}

@Composable
private fun NavIcon(
    item: BottomNavItem,
    selected: Boolean,
    badgeCount: Int,
    onClick: () -> Unit
) {
    val colors = LocalCyberpunkColors.current
    val iconColor by animateColorAsState(
        targetValue = if (selected) colors.primary else MaterialTheme.colorScheme.onSurface,
        label = "nav_tint"
    )
    // A selected icon is drawn at 22dp × 1.08 = 23.76dp, and an unselected one at 22dp.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.08f else 1f,
        label = "nav_scale"
    )

    BadgedBox(
        badge = {
            if (badgeCount > 0) {
                // The Badge has no content, so it is a dot: a count of 5 and a count of 1 look the
                // same, and zero or negative counts show nothing.
                Badge(containerColor = colors.secondary)
            }
        }
    ) {
        // The fixed 48dp button keeps the bar's layout steady while the icon inside grows.
        IconButton(onClick = onClick, modifier = Modifier.size(48.dp)) {
            // The route string doubles as the accessibility label.
            Icon(
                item.icon,
                contentDescription = item.route,
                modifier = Modifier.size(22.dp * scale),
                tint = iconColor
            )
        }
    }
}
