/*
 * Describes one onboarding page: title, description, lottieAsset, and two flags that default to
 * false.
 */
package com.ellevik.ui.onboarding

internal data class OnboardingPageData(
    val title: String,
    val description: String,
    val lottieAsset: String,
    val showArrowHint: Boolean = false,
    val showSwipeUnlock: Boolean = false,
)
