package com.ellevik.domain.util

import com.ellevik.domain.repository.AuthRepository

/**
 * Authentication utility functions for common checks and operations.
 */
object AuthUtils {

    /**
     * Checks if a user is currently logged in.
     * 
     * @param authRepository The authentication repository
     * @return true if user is logged in, false otherwise
     */
    fun isUserLoggedIn(authRepository: AuthRepository): Boolean {
        // Logged-in status depends only on the repository returning a non-null current user.
        val currentUser = authRepository.currentUser
        return currentUser != null
    }
}
