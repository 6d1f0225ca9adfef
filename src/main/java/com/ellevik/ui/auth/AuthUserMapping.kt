/*
 * Builds a fresh User profile from an AuthUser for storing after sign-up.
 */
package com.ellevik.ui.auth

import com.ellevik.data.model.User
import com.ellevik.domain.model.AuthUser

internal fun AuthUser.toUserProfile(): User {
    // A single timestamp is read so that createdAt, updatedAt, lastLoginAt and lastActiveAt all
    // match.
    val now = System.currentTimeMillis()
    return User(
        uid = uid,
        email = email,
        displayName = displayName.ifBlank { email.substringBefore("@") },
        photoURL = photoURL,
        isEmailVerified = isEmailVerified,
        createdAt = now,
        updatedAt = now,
        lastLoginAt = now,
        profile = User.Profile(
            username = displayName.ifBlank { email.substringBefore("@") },
            avatarUrl = photoURL,
            metadata = User.ProfileMetadata(lastActiveAt = now),
        ),
    )
}
