/*
 * Immutable, value-compared bundle of theme colors that is handed down through
 * LocalCyberpunkColors.
 */
package com.ellevik.ui.theme

import androidx.compose.ui.graphics.Color

data class CyberpunkColors(
    val background: Color,
    val primary: Color,
    val secondary: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val glow: Color
)
