package com.ellevik.data.model

/**
 * Résultat de validation
 */
data class ValidationResult(
    val isValid: Boolean,
    val errors: List<String>
)
