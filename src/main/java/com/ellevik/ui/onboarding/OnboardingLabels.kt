/*
 * Provides reusable composable lambdas for onboarding: two RowScope text labels, "Passer" dimmed
 * and "Finaliser" in onPrimary, plus a content block that draws nothing.
 */
package com.ellevik.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object OnboardingLabels {
  /**
   * Copying onBackground at 0.6 alpha dims the skip label next to full-opacity text.
   */
  val skipLabel: @Composable (RowScope.() -> Unit) = {
      Text(
        text = "Passer",
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
      )
    }

  val finishLabel: @Composable (RowScope.() -> Unit) = {
      Text(
        text = "Finaliser",
        color = MaterialTheme.colorScheme.onPrimary
      )
    }

  val emptyContent: @Composable (() -> Unit) = {
    }
}
