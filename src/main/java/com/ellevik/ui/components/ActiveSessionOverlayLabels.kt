package com.ellevik.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Content of the overlay's quit button.
internal val quitButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Quitter", fontWeight = FontWeight.SemiBold)
}
