/*
 * Shows a terms screen whose acceptance is stored as the boolean field hasAcceptedTerms on the
 * signed-in user's Firestore document in the users collection. On entry, a launched effect checks
 * the current user. With no user it calls onRequireLogin. Otherwise it reads that document and
 * either calls onAccepted right away or clears isChecking so the terms appear. While isChecking is
 * true, only a loading label is drawn. The accept button is enabled by a state derived from the
 * scroll position, and it writes the flag with a merge before calling onAccepted.
 */
package com.ellevik.ui.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.ellevik.data.util.awaitResult
import kotlinx.coroutines.launch

@Composable
fun TermsAndConditionsScreen(
    onAccepted: () -> Unit,
    onRequireLogin: () -> Unit
) {
    val scrollState = rememberScrollState()
    // Accepting is only possible once the text has been scrolled to the end.
    val canAccept = remember {
        // derivedStateOf makes readers recompose only when the boolean flips, not on every
        // scrolled pixel.
        derivedStateOf {
            // For example, with maxValue 1200, a value of 1199 gives false and 1200 gives true; a
            // maxValue of 0 always gives false.
            scrollState.maxValue > 0 && scrollState.value >= scrollState.maxValue
        }
    }
    // Starts true so the loading label covers the Firestore read; the code only ever sets it to
    // false.
    var isChecking by remember { mutableStateOf(true) }
    val auth = remember { FirebaseAuth.getInstance() }
    val firestore = remember { FirebaseFirestore.getInstance() }
    val scope = rememberCoroutineScope()

    // The Unit key runs this check once while the screen stays in composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        val user = auth.currentUser ?: run {
            onRequireLogin()
            return@LaunchedEffect
        }
        val snapshot = firestore.collection("users").document(user.uid).get().awaitResult()
        // A missing document or field yields null, which is treated as not accepted and shows the
        // terms.
        val accepted = snapshot.getBoolean("hasAcceptedTerms") ?: false
        if (accepted) {
            onAccepted()
        } else {
            isChecking = false
        }
    }

    // The early return skips the terms layout; setting isChecking to false triggers a
    // recomposition that reaches it.
    if (isChecking) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Chargement...",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth()
            )
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Conditions Générales",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineSmall
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(top = 16.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = legalPlaceholder(),
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Button(
            onClick = {
                val user = auth.currentUser ?: return@Button
                scope.launch {
                    firestore.collection("users")
                        .document(user.uid)
                        // A merge also creates a user document that does not exist yet.
                        .set(mapOf("hasAcceptedTerms" to true), SetOptions.merge())
                        .awaitResult()
                    // Runs only after awaitResult returns from the write, so the stored flag is
                    // set before the caller moves on.
                    onAccepted()
                }
            },
            enabled = canAccept.value,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
        ) {
            Text("J'accepte")
        }
    }
}

/**
 * Builds the scrollable body by appending the same seven sentences twelve times, each block ending
 * in a blank line.
 */
private fun legalPlaceholder(): String {
    val base = StringBuilder()
    repeat(12) {
        base.append("Lorem ipsum dolor sit amet, consectetur adipiscing elit. ")
        base.append("Suspendisse porta, sapien vitae dictum ultricies, eros metus consequat nisi, ")
        base.append("sit amet vehicula elit odio sed lectus. ")
        base.append("Nulla facilisi. Proin vitae odio at sapien facilisis consequat. ")
        base.append("Vivamus non tellus nec metus pulvinar consequat. ")
        base.append("Sed interdum, tortor quis luctus pretium, augue arcu tristique sapien, ")
        base.append("sed aliquet felis mauris non nulla.\n\n")
    }
    return base.toString()
}
