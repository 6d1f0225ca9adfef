package com.ellevik.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.ellevik.ui.theme.LocalCyberpunkColors

@Composable
fun SearchScreen(viewModel: SearchViewModel = hiltViewModel()) {
    val query by viewModel.searchQuery.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val partners by viewModel.partners.collectAsState()
    val suggestions by viewModel.suggestions.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val isOffline by viewModel.isOffline.collectAsState()
    val colors = LocalCyberpunkColors.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Recherche", style = MaterialTheme.typography.headlineMedium, color = colors.primary)
        OutlinedTextField(
            value = query,
            onValueChange = viewModel::updateSearchQuery,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nom du partenaire") },
            singleLine = true
        )
        // A tapped suggestion becomes the query.
        suggestions.filter { it != query }.forEach { suggestion ->
            Text(
                suggestion,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.updateSearchQuery(suggestion) }
                    .padding(vertical = 4.dp),
                color = colors.secondary
            )
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                FilterChip(
                    selected = selectedCategory == null,
                    onClick = { viewModel.selectCategory(null) },
                    label = { Text("Tous") }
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
        if (isOffline) {
            Text("Hors ligne : résultats en cache", color = MaterialTheme.colorScheme.error)
        }
        errorMessage?.let { message ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = viewModel::clearError) { Text("OK") }
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(partners, key = { it.user.uid }) { partner ->
                PartnerRow(partner, onInvite = { viewModel.sendInvitation(partner) })
            }
        }
    }
}

@Composable
private fun PartnerRow(partner: PartnerUi, onInvite: () -> Unit) {
    val colors = LocalCyberpunkColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                partner.user.profile.username.ifBlank { partner.user.displayName },
                style = MaterialTheme.typography.titleMedium,
                color = colors.primary
            )
            Text(
                partner.commonApps.joinToString(", ").ifBlank { "Aucune LiveApp commune" },
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
        Button(onClick = onInvite, enabled = partner.inviteState == InviteState.AVAILABLE) {
            Text(
                when (partner.inviteState) {
                    InviteState.AVAILABLE -> "Inviter"
                    InviteState.SENDING -> "Envoi…"
                    InviteState.PENDING -> "En attente"
                }
            )
        }
    }
}
