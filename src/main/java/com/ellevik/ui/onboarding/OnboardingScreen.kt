/*
 * Shows a paged onboarding flow where a horizontal pager renders one OnboardingPage for each entry
 * of the fixed onboardingPages list, with a skip button above it and page dots plus a final start
 * button below. The only state shared across pages is swipeUnlocked. OnboardingScreen holds it,
 * and SwipeUnlockCard sets it through a callback once an upward drag passes its threshold, which
 * enables the start button on the last page. Both exit paths mark onboarding as seen on the view
 * model before calling onFinished. Each page combines a looping Lottie animation with text and,
 * depending on its flags, an animated arrow hint or the swipe test card.
 */
package com.ellevik.ui.onboarding

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.rememberLottieComposition
import kotlinx.coroutines.launch

/**
 * Onboarding multi-pages : texte court, Lottie et test du geste principal.
 * Le bouton final s'active après un swipe.
 */
@Composable
fun OnboardingScreen(
    onFinished: () -> Unit,
    viewModel: OnboardingViewModel = hiltViewModel()
) {
    // Built once for this screen's composition, so the pager, the dots and the last-page check all
    // read the same list; its size drives pageCount and lastIndex.
    val pages = remember { onboardingPages() }
    val pagerState = rememberPagerState(pageCount = { pages.size })
    val scope = rememberCoroutineScope()
    // Held here rather than inside the page, so a completed swipe stays true when the last page
    // leaves composition and the user pages back to it; being plain remember, it starts false
    // again if the screen is recreated.
    var swipeUnlocked by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Skipping does not depend on the swipe test: from any page it marks onboarding as
                // seen and leaves at once, calling the view model directly rather than through the
                // coroutine scope.
                TextButton(
                    onClick = {
                        viewModel.setHasSeenOnboarding(true)
                        onFinished()
                    },
                    content = { Text("Passer") }
                )
            }

            // The weight gives the pager the height left between the skip row and the bottom
            // controls.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.weight(1f)
            ) { page ->
                val data = pages[page]
                // Every page receives the same flag and setter, but only a page whose data sets
                // showSwipeUnlock renders the card that reads and changes them.
                OnboardingPage(
                    data = data,
                    showArrow = data.showArrowHint,
                    showSwipeUnlock = data.showSwipeUnlock,
                    swipeUnlocked = swipeUnlocked,
                    onSwipeUnlocked = { swipeUnlocked = true }
                )
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The dots follow currentPage, so they change as soon as the pager settles on a
                // new page.
                PagerDots(total = pages.size, selected = pagerState.currentPage)
                // With four pages lastIndex is 3, so the start button appears only when
                // currentPage equals 3; on indices 0 to 2 the spacer branch runs instead.
                if (pagerState.currentPage == pages.lastIndex) {
                    // Enabled only once swipeUnlocked is true; when clicked, it saves the seen
                    // flag and calls onFinished inside a coroutine launched from the screen's
                    // scope.
                    Button(
                        onClick = {
                            scope.launch {
                                viewModel.setHasSeenOnboarding(true)
                                onFinished()
                            }
                        },
                        enabled = swipeUnlocked,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                        content = { Text("Commencer") }
                    )
                } else {
                    // Reserves vertical space where the button would be on earlier pages, so the
                    // bottom column does not collapse to the dots alone.
                    Spacer(Modifier.height(48.dp))
                }
            }
        }
    }
}

@Composable
private fun OnboardingPage(
    data: OnboardingPageData,
    showArrow: Boolean,
    showSwipeUnlock: Boolean,
    swipeUnlocked: Boolean,
    onSwipeUnlocked: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 8.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LottieIllustration(data.lottieAsset)
        Spacer(Modifier.height(20.dp))
        Text(
            data.title,
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))
        Text(
            data.description,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f)
        )
        // The spacers sit inside the conditions, so a page without the hint or the card leaves no
        // extra gap.
        if (showArrow) {
            Spacer(Modifier.height(16.dp))
            ArrowHint()
        }
        if (showSwipeUnlock) {
            Spacer(Modifier.height(20.dp))
            SwipeUnlockCard(
                unlocked = swipeUnlocked,
                onUnlocked = onSwipeUnlocked
            )
        }
    }
}

@Composable
private fun LottieIllustration(assetName: String) {
    // composition stays null until the named file from the app assets has been parsed, and it
    // remains null if loading fails; either case selects the fallback surface below.
    val composition by rememberLottieComposition(LottieCompositionSpec.Asset(assetName))
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp),
        contentAlignment = Alignment.Center
    ) {
        if (composition != null) {
            // Int.MAX_VALUE iterations keep the animation looping for as long as the page is
            // shown.
            LottieAnimation(
                composition = composition,
                iterations = Int.MAX_VALUE,
                contentScale = ContentScale.Fit
            )
        } else {
            // Repli tant que l'animation n'est pas disponible
            Surface(
                modifier = Modifier
                    .size(180.dp)
                    .clip(RoundedCornerShape(28.dp))
                    .background(MaterialTheme.colorScheme.surface),
                content = {
                    Box(contentAlignment = Alignment.Center) {
                        Text("Animation introuvable", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            )
        }
    }
}

@Composable
private fun ArrowHint() {
    val transition = rememberInfiniteTransition()
    // The value runs from 12 to -12 over 900 ms and then back, because RepeatMode.Reverse is set.
    // The dot therefore rises 24 dp and returns, and a full cycle takes 1800 ms; negative offsets
    // move it upward because y grows downward.
    val offset by transition.animateFloat(
        initialValue = 12f,
        targetValue = -12f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse
        )
    )
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text("Glisse vers le haut", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(4.dp))
        Icon(
            imageVector = Icons.Filled.KeyboardArrowUp,
            contentDescription = "Swipe up",
            modifier = Modifier
                .size(32.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.height(2.dp))
        // offset comes first in the chain, so the clipped and filled dot moves as one piece with
        // the animated value.
        Box(
            modifier = Modifier
                .offset(y = offset.dp)
                .size(6.dp)
                .alpha(0.6f)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary)
        )

    }
}

@Composable
private fun SwipeUnlockCard(
    unlocked: Boolean,
    onUnlocked: () -> Unit
) {
    // Running sum of vertical drag deltas in pixels for the current gesture; upward movement adds
    // negative amounts.
    var dragAmount by remember { mutableStateOf(0f) }
    // Example: dragging up 150 px leaves dragAmount at -150, which is below -120, so releasing
    // unlocks. Dragging up 100 px, or up 200 and then down 100, ends at -100 and does nothing, and
    // any net downward drag is positive and never unlocks.
    val threshold = -120f

    val borderBrush = Brush.linearGradient(
        colors = listOf(
            MaterialTheme.colorScheme.primary,
            MaterialTheme.colorScheme.secondary
        )
    )

    // The border is drawn before the clip, and padding follows pointerInput, so the touch area
    // covers the whole card including its 16 dp inset.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(140.dp)
            .border(width = 1.dp, brush = borderBrush, shape = RoundedCornerShape(20.dp))
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .pointerInput(unlocked) {
                // pointerInput is keyed on unlocked, so this block restarts when the flag changes;
                // once it is true, no detector is installed and later drags are ignored.
                if (!unlocked) {
                    // The threshold is checked only when the finger lifts, not during the drag;
                    // dragAmount is reset on both end and cancel so each new gesture starts from
                    // zero.
                    detectVerticalDragGestures(
                        onDragEnd = {
                            if (dragAmount < threshold) onUnlocked()
                            dragAmount = 0f
                        },
                        onDragCancel = { dragAmount = 0f },
                        onVerticalDrag = { _, dragDelta -> dragAmount += dragDelta }
                    )
                }
            }
            .padding(16.dp),
        shape = RoundedCornerShape(20.dp),
        tonalElevation = 2.dp
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Both texts switch on the same unlocked flag, which gives the user visible
            // confirmation once the callback has set it.
            Text(
                text = if (unlocked) "Geste détecté" else "Teste le swipe vers le haut",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onBackground
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = if (unlocked) "Tu peux finaliser" else "Le bouton se débloque après le geste",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f)
            )
        }
    }
}

@Composable
private fun PagerDots(total: Int, selected: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Example: with total 4 and selected 2, four dots are drawn and only the third is full
        // primary, while the rest use 30 percent alpha; a selected value outside 0 until total
        // highlights none.
        repeat(total) { index ->
            val isActive = index == selected
            val color = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(color)
            )
        }
    }
}

/**
 * Defines four pages in display order. Only the second sets showArrowHint and only the last sets
 * showSwipeUnlock, so the swipe card always shares the final page with the start button it
 * unlocks. Flags that are left out take the defaults of OnboardingPageData, and each lottieAsset
 * is a file name passed to LottieCompositionSpec.Asset.
 */
private fun onboardingPages(): List<OnboardingPageData> = listOf(
    OnboardingPageData(
        title = "Bienvenue sur Ellevik",
        description = "Le hub collaboratif pour partager vos apps, discuter et créer ensemble.",
        lottieAsset = "onboarding_welcome.json",

    ),
    OnboardingPageData(
        title = "Le geste maître",
        description = "Pour accéder aux 5 onglets (Chat, Shop, Recherche...), swipe du bas vers le haut.",
        lottieAsset = "onboarding_swipe.json",

        showArrowHint = true
    ),
    OnboardingPageData(
        title = "LiveApps & SDK",
        description = "Lance des applications en surcouche pour travailler ou jouer avec tes amis.",
        lottieAsset = "onboarding_liveapps.json",

    ),
    OnboardingPageData(
        title = "Prêt à collaborer ?",
        description = "Teste le geste une dernière fois pour ancrer le réflexe.",
        lottieAsset = "onboarding_ready.json",

        showSwipeUnlock = true
    )
)
