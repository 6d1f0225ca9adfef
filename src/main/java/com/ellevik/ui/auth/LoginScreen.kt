package com.ellevik.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.ellevik.ui.theme.LocalCyberpunkColors

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    viewModel: LoginViewModel = hiltViewModel()
) {
    val state by viewModel.state.collectAsState()
    val form by viewModel.formState.collectAsState()
    val colors = LocalCyberpunkColors.current

    // Success leaves the screen once; the caller decides where to go.
    LaunchedEffect(state) {
        if (state is LoginState.Success) onLoginSuccess()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Connexion",
            style = MaterialTheme.typography.headlineMedium,
            color = colors.primary
        )
        OutlinedTextField(
            value = form.email,
            onValueChange = viewModel::onEmailChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            isError = form.emailError != null,
            supportingText = form.emailError?.let { error -> { Text(error) } },
            singleLine = true
        )
        OutlinedTextField(
            value = form.password,
            onValueChange = viewModel::onPasswordChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Mot de passe") },
            isError = form.passwordError != null,
            supportingText = form.passwordError?.let { error -> { Text(error) } },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )

        when (val current = state) {
            LoginState.Loading -> CircularProgressIndicator(color = colors.primary)
            is LoginState.Error -> Text(current.message, color = MaterialTheme.colorScheme.error)
            is LoginState.PasswordReset -> Text(
                "Email de réinitialisation envoyé à ${current.email}",
                color = colors.secondary
            )
            else -> Unit
        }

        // The buttons stay enabled: the view model answers an invalid form with "Champs invalides".
        val idle = state !is LoginState.Loading
        Button(onClick = viewModel::signIn, enabled = idle, modifier = Modifier.fillMaxWidth()) {
            Text("Se connecter")
        }
        OutlinedButton(onClick = { viewModel.signUp() }, enabled = idle, modifier = Modifier.fillMaxWidth()) {
            Text("Créer un compte")
        }
        TextButton(onClick = viewModel::sendPasswordReset, enabled = idle) {
            Text("Mot de passe oublié")
        }
    }
}
