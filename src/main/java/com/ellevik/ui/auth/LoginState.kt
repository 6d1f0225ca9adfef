/*
 * Sealed states for the login screen: idle, loading, a failure message, a signed-in user, or an
 * email sent a password reset.
 */
package com.ellevik.ui.auth

import com.ellevik.domain.model.AuthUser

sealed class LoginState {

    data object Idle : LoginState()

    data object Loading : LoginState()

    data class Error(
        val message: String,
    ) : LoginState()

    data class Success(
        val user: AuthUser,
    ) : LoginState()

    data class PasswordReset(
        val email: String,
    ) : LoginState()
}
