/*
 * Holds fixed French text as composable lambdas kept in vals, so each use gets the same lambda
 * instance. The two headers take a LazyGridItemScope receiver, so they can only serve as lazy grid
 * item content.
 */
package com.ellevik.ui.liveshop

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the Liveshop screen. */
object LiveshopScreenLabels {
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Rechercher")
    }

    internal val allFilterLabel: @Composable () -> Unit = {
        Text("Tous")
    }

    /**
     * Typography and color come from MaterialTheme when composed, so the header follows whatever
     * theme encloses the grid.
     */
    internal val myAppsHeader: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            text = "Mes Applications",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground
        )
    }

    /**
     * Styled like myAppsHeader but with 8dp top padding, the only difference between the two
     * headers.
     */
    internal val allAppsHeader: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            text = "Toutes les applications",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground
        )
    }
}
