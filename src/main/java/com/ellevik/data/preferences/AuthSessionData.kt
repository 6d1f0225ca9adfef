/*
 * Holds a signed-in user's uid, ID token and token expiration.
 */
package com.ellevik.data.preferences

data class AuthSessionData(
    val uid: String,
    val idToken: String,
    val expiresAt: Long,
)
