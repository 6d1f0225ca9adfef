/*
 * The sign-in states AuthViewModel exposes: Authenticated carries the user, and Error carries a
 * message.
 */
package com.ellevik.ui.auth

import com.ellevik.domain.model.AuthUser

sealed class AuthState {
    data object Loading : AuthState()
    data object Unauthenticated : AuthState()
    data class Authenticated(val user: AuthUser) : AuthState()
    data class Error(val message: String) : AuthState()
}
