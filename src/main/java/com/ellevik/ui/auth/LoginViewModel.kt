/*
 * Drives a login form and its auth requests through two flows. formState holds the typed email and
 * password, their validation messages and whether submitting is allowed. state holds the outcome
 * of the latest request. Sign-in, sign-up and password reset set Loading, call the repository in
 * viewModelScope, then fold its result into Success, PasswordReset or Error. clearState returns to
 * Idle.
 */
package com.ellevik.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ellevik.domain.repository.AuthRepository

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<LoginState>(LoginState.Idle)
    val state: StateFlow<LoginState> = _state.asStateFlow()

    private val _formState = MutableStateFlow(LoginFormState())
    val formState: StateFlow<LoginFormState> = _formState.asStateFlow()

    fun onEmailChanged(value: String) {
        _formState.update { form ->
            form.copy(
                email = value,
                emailError = validateEmail(value),
            )
        }
        // Runs as a separate update after the field is written, so it revalidates both current
        // fields, e.g. email "a@b" with password "1234567" leaves submission disabled.
        updateSubmitEnabled()
    }

    fun onPasswordChanged(value: String) {
        _formState.update { form ->
            form.copy(
                password = value,
                passwordError = validatePassword(value),
            )
        }
        updateSubmitEnabled()
    }

    fun signIn() {
        // The form is read once before launching, so edits made while the request runs do not
        // change the credentials sent.
        val form = _formState.value
        if (!form.isSubmitEnabled) {
            _state.value = LoginState.Error("Champs invalides")
            return
        }
        _state.value = LoginState.Loading
        viewModelScope.launch {
            _state.value = authRepository.signInWithEmail(form.email, form.password)
                .fold(
                    onSuccess = { session -> LoginState.Success(session.user) },
                    onFailure = { error -> LoginState.Error(error.message.orEmpty()) },
                )
        }
    }

    /**
     * Same flow as signIn, but it also passes displayName, which is null unless the caller
     * supplies one.
     */
    fun signUp(displayName: String? = null) {
        val form = _formState.value
        if (!form.isSubmitEnabled) {
            _state.value = LoginState.Error("Champs invalides")
            return
        }
        _state.value = LoginState.Loading
        viewModelScope.launch {
            _state.value = authRepository.signUp(form.email, form.password, displayName)
                .fold(
                    onSuccess = { session -> LoginState.Success(session.user) },
                    onFailure = { error -> LoginState.Error(error.message.orEmpty()) },
                )
        }
    }

    fun sendPasswordReset() {
        val email = _formState.value.email
        // A reset needs only a valid email; the password is ignored and the email's validation
        // message becomes the Error text.
        val emailError = validateEmail(email)
        if (emailError != null) {
            _state.value = LoginState.Error(emailError)
            return
        }
        _state.value = LoginState.Loading
        viewModelScope.launch {
            _state.value = authRepository.sendPasswordReset(email)
                .fold(
                    onSuccess = { LoginState.PasswordReset(email) },
                    onFailure = { error -> LoginState.Error(error.message.orEmpty()) },
                )
        }
    }

    fun clearState() {
        _state.value = LoginState.Idle
    }

    private fun updateSubmitEnabled() {
        _formState.update { form ->
            val enabled = validateEmail(form.email) == null &&
                validatePassword(form.password) == null
            form.copy(isSubmitEnabled = enabled)
        }
    }

    private fun validateEmail(value: String): String? {
        // Only the check trims: "  a@b " passes, but the form keeps and sends the untrimmed text.
        val email = value.trim()
        return when {
            email.isBlank() -> "Email requis"
            !email.contains("@") -> "Email invalide"
            else -> null
        }
    }

    private fun validatePassword(value: String): String? =
        when {
            value.isBlank() -> "Mot de passe requis"
            // The password is not trimmed; spaces count toward the eight-character minimum once it
            // is not blank.
            value.length < 8 -> "8 caractères minimum"
            else -> null
        }
}
