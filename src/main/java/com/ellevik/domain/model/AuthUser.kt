/*
 * Profile of an authenticated user; every field is non-null, including email and photo URL.
 */
package com.ellevik.domain.model

data class AuthUser(
    val uid: String,
    val email: String,
    val displayName: String,
    val photoURL: String,
    val isEmailVerified: Boolean,
)
