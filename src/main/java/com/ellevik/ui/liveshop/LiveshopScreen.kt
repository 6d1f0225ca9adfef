package com.ellevik.ui.liveshop

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.ellevik.data.model.LiveAppState
import com.ellevik.ui.components.NativeAdItem
import com.ellevik.ui.theme.LocalCyberpunkColors
import com.ellevik.utils.InstallState

@Composable
fun LiveshopScreen(viewModel: LiveshopViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val apps by viewModel.apps.collectAsState()
    val filtered by viewModel.filteredApps.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val progress by viewModel.downloadProgress.collectAsState()
    val sessionId by viewModel.sessionId.collectAsState()
    val sessionToken by viewModel.sessionToken.collectAsState()
    val colors = LocalCyberpunkColors.current
    val categories = apps.map { it.app.category }.distinct()
    val installed = filtered.filter { it.installState != InstallState.NOT_INSTALLED }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = viewModel::updateSearchQuery,
            modifier = Modifier.fillMaxWidth(),
            placeholder = LiveshopScreenLabels.searchPlaceholder,
            singleLine = true
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                FilterChip(
                    selected = selectedCategory == null,
                    onClick = { viewModel.selectCategory(null) },
                    label = LiveshopScreenLabels.allFilterLabel
                )
            }
            items(categories) { category ->
                FilterChip(
                    selected = selectedCategory == category,
                    onClick = { viewModel.selectCategory(category) },
                    label = { Text(category) }
                )
            }
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item(span = { GridItemSpan(maxLineSpan) }, content = LiveshopScreenLabels.myAppsHeader)
            items(installed) { state ->
                AppCard(state, progress[state.app.appId], viewModel::simulateDownload) {
                    launchLiveApp(context, state.app.packageName, sessionId, sessionToken)
                }
            }
            item(span = { GridItemSpan(maxLineSpan) }, content = LiveshopScreenLabels.allAppsHeader)
            items(filtered) { state ->
                AppCard(state, progress[state.app.appId], viewModel::simulateDownload) {
                    launchLiveApp(context, state.app.packageName, sessionId, sessionToken)
                }
            }
            item(span = { GridItemSpan(maxLineSpan) }) { NativeAdItem() }
        }
    }
}

@Composable
private fun AppCard(
    state: LiveAppState,
    progress: Float?,
    onDownload: (String) -> Unit,
    onOpen: () -> Unit
) {
    val colors = LocalCyberpunkColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(state.app.name, style = MaterialTheme.typography.titleMedium, color = colors.primary)
        Text(state.app.category, style = MaterialTheme.typography.labelMedium, color = colors.secondary)
        Text(
            when (state.installState) {
                InstallState.INSTALLED -> "Installée"
                InstallState.UPDATE_AVAILABLE -> "Mise à jour disponible"
                InstallState.NOT_INSTALLED -> "Non installée"
            },
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
        if (progress != null) {
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        } else if (state.installState != InstallState.INSTALLED) {
            Button(onClick = { onDownload(state.app.appId) }) {
                Text(if (state.installState == InstallState.UPDATE_AVAILABLE) "Mettre à jour" else "Télécharger")
            }
        }
        if (state.installState != InstallState.NOT_INSTALLED) {
            Button(onClick = onOpen) { Text("Ouvrir") }
        }
    }
}

// Same extras as the invitation overlay gives a LiveApp, with the shop's current session.
private fun launchLiveApp(context: Context, packageName: String, sessionId: String, sessionToken: String) {
    val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return
    launchIntent.putExtra("host_package", context.packageName)
    launchIntent.putExtra("session_token", sessionToken)
    launchIntent.putExtra("session_id", sessionId)
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(launchIntent)
}
