/*
 * Holds the login form's inputs, per-field error texts and whether submit is enabled.
 */
package com.ellevik.ui.auth

data class LoginFormState(
    val email: String = "",
    val password: String = "",
    val emailError: String? = null,
    val passwordError: String? = null,
    val isSubmitEnabled: Boolean = false,
)
