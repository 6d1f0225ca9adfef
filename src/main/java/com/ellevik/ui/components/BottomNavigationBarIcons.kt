package com.ellevik.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Icon of the bottom bar's quick action button.
internal val quickActionIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Add,
        contentDescription = "quick_action",
        tint = MaterialTheme.colorScheme.onPrimary
    )
}
