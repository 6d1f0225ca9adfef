/*
 * Implements email and password authentication on Firebase Auth, using the Firestore "users"
 * collection for profile documents and a local preferences store for the session. Sign-in, sign-up
 * and session refresh each fetch an ID token and save uid, token and expiry locally, so that store
 * follows the latest token. Each public operation runs inside runCatching followed by mapError.
 * Callers therefore get a Result whose failure is an IllegalStateException with a French message,
 * keeping the Firebase exception as its cause. Sign-in saves the session before the Firestore
 * update, while sign-up writes Firestore before saving the session.
 */
package com.ellevik.data.repository

import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.FirebaseUser
import com.ellevik.domain.model.AuthUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.ellevik.data.model.User
import com.ellevik.data.preferences.AuthSessionData
import com.ellevik.data.preferences.UserPreferencesRepository
import com.ellevik.data.util.awaitResult
import com.ellevik.domain.model.AuthSession
import com.ellevik.domain.repository.AuthRepository
import java.util.Locale
import javax.inject.Inject

/**
 * Null email, display name or photo URL become empty strings, so AuthUser fields are never null.
 */
private fun FirebaseUser.toAuthUser(): AuthUser {
    return AuthUser(
        uid = uid,
        email = email.orEmpty(),
        displayName = displayName.orEmpty(),
        photoURL = photoUrl?.toString().orEmpty(),
        isEmailVerified = isEmailVerified,
    )
}

/**
 * A success passes through unchanged; only a failure is rewrapped through mapAuthException.
 */
private fun <T> Result<T>.mapError(): Result<T> {
    return exceptionOrNull()?.let { failure ->
        Result.failure(failure.mapAuthException())
    } ?: this
}

/**
 * Known Firebase exception subclasses get a fixed French message, and unmatched throwables take
 * the else branch.
 */
private fun Throwable.mapAuthException(): Throwable {
    val message = when (this) {
        is FirebaseAuthInvalidUserException -> "Compte introuvable ou désactivé"
        is FirebaseAuthInvalidCredentialsException -> "Email ou mot de passe invalide"
        is FirebaseAuthUserCollisionException -> "Un compte existe déjà pour cet email"
        is FirebaseAuthWeakPasswordException -> "Mot de passe trop faible"
        else -> message ?: "Erreur d'authentification"
    }
    // The original throwable stays as the cause, so callers can still check the Firebase type.
    return IllegalStateException(message, this)
}

/**
 * Implémentation Firebase du port d'authentification : connexion email/mot de passe,
 * inscription, mise à jour du profil Firestore, réinitialisation et persistance locale.
 *
 * @property firebaseAuth Client Firebase Authentication.
 * @property firestore Client Firestore contenant les documents utilisateurs.
 * @property preferences Stockage local de la session.
 */
class FirebaseAuthRepository @Inject constructor(
    private val firebaseAuth: FirebaseAuth,
    private val firestore: FirebaseFirestore,
    private val preferences: UserPreferencesRepository,
) : AuthRepository {

    /** Connecte l'utilisateur, rafraîchit son token, enregistre la session et met à jour sa dernière connexion. */
    override suspend fun signInWithEmail(email: String, password: String): Result<AuthSession> =
        runCatching {
            val normalizedEmail = email.trim().lowercase(Locale.getDefault())
            val result = firebaseAuth.signInWithEmailAndPassword(normalizedEmail, password).awaitResult()
            // A missing user throws through error(), and mapError turns that into a failure.
            val user = result.user ?: error("Utilisateur introuvable")
            // Passing true forces Firebase to fetch a fresh token instead of reusing a cached one.
            val tokenResult = user.getIdToken(true).awaitResult()
            // A null token is stored and returned as an empty string, not treated as a failure.
            val token = tokenResult.token.orEmpty()
            val expirationTime = tokenResult.expirationTimestamp
            val authUser = user.toAuthUser()
            // The session is saved first, so if updateLastLogin throws, the local session stays
            // but the call still returns a failure.
            preferences.saveAuthSession(
                AuthSessionData(
                    uid = user.uid,
                    idToken = token,
                    expiresAt = expirationTime,
                ),
            )
            updateLastLogin(user.uid)
            AuthSession(
                user = authUser,
                idToken = token,
                tokenExpiresAt = expirationTime,
            )
        }.mapError()

    /** Crée un compte, rafraîchit son token et initialise son document utilisateur. */
    override suspend fun signUp(
        email: String,
        password: String,
        displayName: String?,
    ): Result<AuthSession> =
        runCatching {
            val normalizedEmail = email.trim().lowercase(Locale.getDefault())
            val result = firebaseAuth.createUserWithEmailAndPassword(normalizedEmail, password).awaitResult()
            val user = result.user ?: error("Utilisateur introuvable")
            val tokenResult = user.getIdToken(true).awaitResult()
            val token = tokenResult.token.orEmpty()
            val expirationTime = tokenResult.expirationTimestamp
            val authUser = user.toAuthUser()
            // One timestamp is shared by the metadata and the three positional timestamp
            // arguments, so they hold the same value.
            val now = System.currentTimeMillis()
            // Nom saisi, sinon celui du compte, sinon la partie locale de l'email.
            val resolvedDisplayName = displayName?.trim().orEmpty().ifBlank {
                authUser.displayName.ifBlank { normalizedEmail.substringBefore("@") }
            }
            val profile = User.Profile(
                username = resolvedDisplayName,
                bio = "",
                avatarUrl = authUser.photoURL,
                location = "",
                website = "",
                socialLinks = emptyMap(),
                metadata = User.ProfileMetadata(0, 0L, emptyList(), false, now),
            )
            val userDocument = User(
                uid = user.uid,
                email = normalizedEmail,
                displayName = resolvedDisplayName,
                photoURL = authUser.photoURL,
                phoneNumber = user.phoneNumber.orEmpty(),
                isEmailVerified = user.isEmailVerified,
                now,
                now,
                now,
                "free",
                User.Preferences(),
                profile = profile,
            )
            // set() replaces any existing document at users/{uid}. If it fails, the Firebase
            // account already exists but no local session is saved, and the call returns a
            // failure.
            firestore.collection("users")
                .document(user.uid)
                .set(userDocument)
                .awaitResult()
            preferences.saveAuthSession(
                AuthSessionData(
                    uid = user.uid,
                    idToken = token,
                    expiresAt = expirationTime,
                ),
            )
            AuthSession(
                user = authUser,
                idToken = token,
                tokenExpiresAt = expirationTime,
            )
        }.mapError()

    override suspend fun sendPasswordReset(email: String): Result<Unit> =
        runCatching {
            // Resolves to Unit once Firebase accepts the request; any Firebase error becomes a
            // mapped failure.
            firebaseAuth.sendPasswordResetEmail(email.trim().lowercase(Locale.getDefault())).awaitResult()
            Unit
        }.mapError()

    override suspend fun refreshSession(forceRefresh: Boolean): Result<AuthSession?> =
        runCatching {
            // With nobody signed in this returns success(null), not a failure, and leaves stored
            // preferences untouched.
            val user = firebaseAuth.currentUser ?: return@runCatching null
            // With forceRefresh false, Firebase may return the cached token if it has not expired.
            val tokenResult = user.getIdToken(forceRefresh).awaitResult()
            val token = tokenResult.token.orEmpty()
            val expirationTime = tokenResult.expirationTimestamp
            preferences.saveAuthSession(
                AuthSessionData(
                    uid = user.uid,
                    idToken = token,
                    expiresAt = expirationTime,
                ),
            )
            AuthSession(
                user = user.toAuthUser(),
                idToken = token,
                tokenExpiresAt = expirationTime,
            )
        }.mapError()

    /**
     * Signs out of Firebase first, then clears the stored session. If clearing throws, Firebase is
     * already signed out.
     */
    override suspend fun signOut(): Result<Unit> =
        runCatching {
            firebaseAuth.signOut()
            preferences.clearAuthSession()
        }.mapError()

    /** Retourne l'utilisateur courant, ou null si aucun n'est connecté. */
    override val currentUser: AuthUser? get() = firebaseAuth.currentUser?.toAuthUser()

    /**
     * Uses update() rather than set(), so the document must already exist, as Firestore rejects
     * updates to missing documents. A rejection makes signInWithEmail fail. The verification flag
     * is false when no current user is present.
     */
    private suspend fun updateLastLogin(uid: String) {
        val now = System.currentTimeMillis()
        firestore.collection("users")
            .document(uid)
            .update(
                mapOf(
                    "lastLoginAt" to now,
                    "updatedAt" to now,
                    "isEmailVerified" to (firebaseAuth.currentUser?.isEmailVerified == true),
                ),
            )
            .awaitResult()
    }
}
