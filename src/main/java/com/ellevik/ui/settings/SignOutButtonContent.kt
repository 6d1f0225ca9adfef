package com.ellevik.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label shown inside the sign-out button
internal val SignOutButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "Se d\u00e9connecter",
        color = MaterialTheme.colorScheme.onError
    )
}
