/*
 * Declares authentication operations, each a suspend function returning Result, alongside a
 * nullable current user that is read without suspending.
 */
package com.ellevik.domain.repository

import com.ellevik.domain.model.AuthSession
import com.ellevik.domain.model.AuthUser

interface AuthRepository {
    val currentUser: AuthUser?

    suspend fun signInWithEmail(email: String, password: String): Result<AuthSession>

    suspend fun signUp(email: String, password: String, displayName: String? = null): Result<AuthSession>

    suspend fun sendPasswordReset(email: String): Result<Unit>

    /**
     * Success may carry a null session, which differs from a failed Result.
     */
    suspend fun refreshSession(forceRefresh: Boolean = false): Result<AuthSession?>

    suspend fun signOut(): Result<Unit>
}
