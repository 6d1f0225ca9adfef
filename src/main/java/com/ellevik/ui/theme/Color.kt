/*
 * Fixed ARGB color constants that Theme.kt feeds into both the Material color scheme and
 * CyberpunkColors.
 */
package com.ellevik.ui.theme

import androidx.compose.ui.graphics.Color

val CyberpunkBackground = Color(0xFF000000)
val CyberpunkPrimary    = Color(0xFF39FF14)
val CyberpunkSecondary  = Color(0xFFB724FF)
val CyberpunkSurface    = Color(0xFF0B0B0B)
val CyberpunkSurfaceAlt = Color(0xFF141414)
val CyberpunkGlow       = Color(0xFF39FF14)
