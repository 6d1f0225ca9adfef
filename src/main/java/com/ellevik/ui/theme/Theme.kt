/*
 * Builds the app theme from the Color.kt constants: a dark Material 3 color scheme, a monospace
 * typography and a CyberpunkColors bundle. EllevikTheme first provides that bundle through
 * LocalCyberpunkColors and then applies MaterialTheme inside it. Content therefore reads standard
 * roles from MaterialTheme.colorScheme and reads all six colors from LocalCyberpunkColors.current.
 * surfaceAlt and glow are set only in the local, not in the scheme.
 */
package com.ellevik.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles not named here, such as error and onError, keep darkColorScheme defaults; text on primary
 * and secondary uses the background color.
 */
private val CyberpunkScheme = darkColorScheme(
    primary          = CyberpunkPrimary,
    onPrimary        = CyberpunkBackground,
    secondary        = CyberpunkSecondary,
    onSecondary      = CyberpunkBackground,
    tertiary         = CyberpunkPrimary,
    background       = CyberpunkBackground,
    onBackground     = CyberpunkPrimary,
    surface          = CyberpunkSurface,
    onSurface        = CyberpunkPrimary,
)

/**
 * Default used when no EllevikTheme is above the caller. It matches the values provided in
 * EllevikTheme, so change both together.
 */
val LocalCyberpunkColors = staticCompositionLocalOf {
    CyberpunkColors(
        background   = CyberpunkBackground,
        primary      = CyberpunkPrimary,
        secondary    = CyberpunkSecondary,
        surface      = CyberpunkSurface,
        surfaceAlt   = CyberpunkSurfaceAlt,
        glow         = CyberpunkGlow
    )
}

/**
 * Only six styles are overridden; every other Typography slot keeps the Material 3 default font
 * rather than Monospace.
 */
private val CyberpunkTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Bold,
        fontSize   = 48.sp
    ),
    headlineLarge = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Bold,
        fontSize   = 32.sp
    ),
    headlineMedium = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.SemiBold,
        fontSize   = 24.sp
    ),
    titleMedium = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Medium,
        fontSize   = 16.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Normal,
        fontSize   = 14.sp
    ),
    labelMedium = TextStyle(
        fontFamily    = FontFamily.Monospace,
        fontWeight    = FontWeight.Medium,
        fontSize      = 12.sp
    )
)

@Composable
fun EllevikTheme(content: @Composable () -> Unit) {
    // The provided object equals the local's default, so reading LocalCyberpunkColors outside this
    // theme gives the same colors.
    CompositionLocalProvider(
        LocalCyberpunkColors provides CyberpunkColors(
            background = CyberpunkBackground,
            primary    = CyberpunkPrimary,
            secondary  = CyberpunkSecondary,
            surface    = CyberpunkSurface,
            surfaceAlt = CyberpunkSurfaceAlt,
            glow       = CyberpunkGlow
        )
    ) {
        // Shapes are not passed, so MaterialTheme's default shapes apply under this theme.
        MaterialTheme(
            colorScheme = CyberpunkScheme,
            typography  = CyberpunkTypography,
            content     = content
        )
    }
}
