/*
 * Shows an animated splash and, once the onboarding state is known, waits a minimum time and then
 * reports login and onboarding status to the caller once. The onboarding hasSeen flow drives a
 * LaunchedEffect that waits for a non-null value, checks login through SplashViewModel, delays,
 * then calls onFinish behind the hasNavigated guard. Meanwhile one infinite transition produces
 * pulse, scanline and particle values that the Canvas, title and bottom bar read on every frame.
 */
package com.ellevik.ui.screens.splash

import android.util.Log
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.ellevik.ui.onboarding.OnboardingViewModel
import com.ellevik.ui.splash.SplashViewModel
import com.ellevik.ui.theme.LocalCyberpunkColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * onFinish receives the login state first and whether onboarding has been seen second.
 */
@Composable
fun SplashScreen(
    onFinish: (Boolean, Boolean) -> Unit,
    viewModel: SplashViewModel = hiltViewModel(),
    onboardingViewModel: OnboardingViewModel = hiltViewModel()
) {

    val alpha = remember { Animatable(0f) }
    // A null value means onboarding state is not loaded yet, and the navigation effect returns
    // early until it is non-null.
    val hasSeenState by onboardingViewModel.hasSeen.collectAsState()
    // Remembered across recompositions so onFinish runs at most once, even when hasSeenState
    // changes and the effect restarts.
    var hasNavigated by remember { mutableStateOf(false) }
    val colors = LocalCyberpunkColors.current

    val infiniteTransition = rememberInfiniteTransition()

    // Swings between 0.92 and 1.06 over 1200 ms each way and scales both the title and the bottom
    // bar.
    val pulse by infiniteTransition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.06f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200),
            repeatMode = RepeatMode.Reverse
        )
    )

    // Runs from 0 to 1 every 1600 ms, then jumps back to 0, so the scanline always sweeps
    // downward.
    val scanlineOffset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1600),
            repeatMode = RepeatMode.Restart
        )
    )

    val particleProgress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2400),
            repeatMode = RepeatMode.Restart
        )
    )

    // Positions are fractions of the canvas size, so (0.2, 0.1) on a 1000 by 2000 canvas starts at
    // x 200, y 200.
    val particles = remember {
        mutableStateListOf(
            Offset(0.2f, 0.1f),
            Offset(0.7f, 0.2f),
            Offset(0.4f, 0.7f),
            Offset(0.8f, 0.6f),
            Offset(0.1f, 0.8f),
            Offset(0.55f, 0.4f)
        )
    }

    LaunchedEffect(Unit) {
        alpha.animateTo(1f, tween(1200))
    }

    // Keyed on hasSeenState, so a change cancels any running wait and starts the check over.
    LaunchedEffect(hasSeenState) {
        val seen = hasSeenState ?: return@LaunchedEffect
        if (hasNavigated) return@LaunchedEffect

        // Used only for the log line, because onFinish reads isLoggedIn again after the wait.
        val loggedIn = viewModel.isLoggedIn()
        Log.d("Splash", "Auth check: seen=$seen loggedIn=$loggedIn")

        // Keep the splash visible for a minimum time, bounded by a timeout
        val result = withTimeoutOrNull(3000) {
            delay(1400)
            true
        }
        // Set before calling onFinish so that a later run of this effect returns at the guard
        // above.
        if (!hasNavigated) {
            hasNavigated = true
            Log.d("Splash", "Navigate result: timeout=${result == null}")
            onFinish(viewModel.isLoggedIn(), hasSeenState == true)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val width = size.width
            val height = size.height

            particles.forEachIndexed { index, point ->
                val phase = (particleProgress + index * 0.12f) % 1f
                val x = point.x * width
                // The modulo wraps particles back to the top: point.y 0.7 with phase 0.5 on height
                // 2000 gives (1400 + 1000) % 2000 = 400.
                val y = (point.y * height + phase * height) % height
                drawCircle(
                    color = colors.secondary.copy(alpha = 0.55f),
                    radius = 6f,
                    center = Offset(x, y)
                )
            }

            val scanlineHeight = height * 0.08f
            // At offset 0 the band sits just above the top edge, at -scanlineHeight; at offset 1
            // it sits just below the bottom edge, at height.
            val scanlineY = scanlineOffset * (height + scanlineHeight) - scanlineHeight
            // The gradient is transparent at both edges and reaches 0.18 alpha in the middle,
            // which gives the band a soft glow.
            drawRect(
                brush = Brush.verticalGradient(
                    colorStops = arrayOf(
                        0f to colors.glow.copy(alpha = 0f),
                        0.5f to colors.glow.copy(alpha = 0.18f),
                        1f to colors.glow.copy(alpha = 0f)
                    )
                ),
                topLeft = Offset(0f, scanlineY),
                size = Size(width, scanlineHeight)
            )
        }

        // Combines the pulsing scale with the fade-in alpha, so the title grows visible while it
        // breathes.
        Text(
            text = "ELLEVIK",
            modifier = Modifier.graphicsLayer(
                scaleX = pulse,
                scaleY = pulse,
                alpha = alpha.value
            ),
            color = colors.primary,
            style = MaterialTheme.typography.headlineLarge
        )

        // A 200 by 2 dp bar at the bottom; the inner layer pulses only its width and lifts it 48
        // pixels.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .size(200.dp, 2.dp)
                .graphicsLayer(alpha = 0.6f)
                .graphicsLayer(
                    scaleX = pulse,
                    scaleY = 1f,
                    translationY = -48f
                )
                .background(colors.secondary)
        )
    }
}
