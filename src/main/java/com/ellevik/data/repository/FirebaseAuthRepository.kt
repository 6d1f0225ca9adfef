package com.ellevik.data.repository

import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.FirebaseUser
import com.ellevik.domain.model.AuthUser

private fun FirebaseUser.toAuthUser(): AuthUser {
    return AuthUser(
        uid = uid,
        email = email.orEmpty(),
        displayName = displayName.orEmpty(),
        photoUrl = photoUrl?.toString().orEmpty(),
        emailVerified = isEmailVerified,
    )
}

private fun <T> Result<T>.mapError(): Result<T> {
    return exceptionOrNull()?.let { failure ->
        Result.failure(failure.mapAuthException())
    } ?: this
}

private fun Throwable.mapAuthException(): Throwable {
    val message = when (this) {
        is FirebaseAuthInvalidUserException -> "Compte introuvable ou désactivé"
        is FirebaseAuthInvalidCredentialsException -> "Email ou mot de passe invalide"
        is FirebaseAuthUserCollisionException -> "Un compte existe déjà pour cet email"
        is FirebaseAuthWeakPasswordException -> "Mot de passe trop faible"
        else -> message ?: "Erreur d'authentification"
    }
    return IllegalStateException(message, this)
}
