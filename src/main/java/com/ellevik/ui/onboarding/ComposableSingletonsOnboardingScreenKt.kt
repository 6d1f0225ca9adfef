package com.ellevik.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object ComposableSingletonsOnboardingScreenKt {
  /**
   * Skip label drawn at 60% opacity of the background's content colour, dimmer than the finish
   * label.
   */
  val `lambda-1`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "Passer",
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
      )
    }

  val `lambda-2`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "Finaliser",
        color = MaterialTheme.colorScheme.onPrimary
      )
    }

  /**
   * Empty composable; invoking it emits nothing.
   */
  val `lambda-3`: @Composable() (() -> Unit) = {
    }
}
