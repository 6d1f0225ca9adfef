/*
 * Holds a signed-in user together with an ID token and its expiry.
 */
package com.ellevik.domain.model

data class AuthSession(
    val user: AuthUser,
    val idToken: String,
    val tokenExpiresAt: Long,
)
