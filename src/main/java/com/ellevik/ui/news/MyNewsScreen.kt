package com.ellevik.ui.news

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.firebase.firestore.FirebaseFirestore
import com.ellevik.data.util.awaitResult
import com.ellevik.ui.theme.LocalCyberpunkColors

@Composable
fun MyNewsScreen() {
    val firestore = remember { FirebaseFirestore.getInstance() }
    // Null until the collection has been read once.
    var news by remember { mutableStateOf<List<NewsEntry>?>(null) }
    val colors = LocalCyberpunkColors.current

    LaunchedEffect(Unit) {
        val snapshot = firestore.collection("news").get().awaitResult()
        news = snapshot.documents.map { doc ->
            NewsEntry(
                id = doc.id,
                title = doc.getString("title").orEmpty(),
                body = doc.getString("body").orEmpty()
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("My news", style = MaterialTheme.typography.headlineMedium, color = colors.primary)
        val entries = news
        when {
            entries == null -> Text("Chargement...", color = colors.primary)
            entries.isEmpty() -> Text("Aucune actualité pour le moment", color = colors.primary)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(entries, key = { it.id }) { entry ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colors.surface, RoundedCornerShape(14.dp))
                            .padding(12.dp)
                    ) {
                        Text(entry.title, style = MaterialTheme.typography.titleMedium, color = colors.primary)
                        Text(
                            entry.body,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f)
                        )
                    }
                }
            }
        }
    }
}
