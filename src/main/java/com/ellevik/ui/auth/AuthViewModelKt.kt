package com.ellevik.ui.auth

import com.ellevik.data.model.User
import com.ellevik.domain.model.AuthUser

internal fun AuthUser.toUserProfile(): User {
    val now = System.currentTimeMillis()
    return User(
        uid = uid,
        email = email,
        displayName = displayName.ifBlank { email.substringBefore("@") },
        photoUrl = photoURL,
        emailVerified = isEmailVerified,
        createdAt = now,
        updatedAt = now,
        lastActive = now,
        profile = User.Profile(
            displayName = displayName.ifBlank { email.substringBefore("@") },
            photoUrl = photoURL,
            metadata = User.ProfileMetadata(createdAt = now),
        ),
    )
}
