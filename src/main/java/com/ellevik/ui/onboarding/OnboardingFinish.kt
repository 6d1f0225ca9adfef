package com.ellevik.ui.onboarding

/**
 * Marque l'onboarding comme vu puis délègue à la navigation via [onFinished].
 */
fun finishOnboarding(viewModel: OnboardingViewModel, onFinished: () -> Unit) {
    // This only launches the write, so onFinished may run before it is stored.
    viewModel.setHasSeenOnboarding(true)
    onFinished()
}
