/*
 * As built by SdkMessage.validate, isValid is true exactly when errors is empty.
 */
package com.ellevik.domain.model

data class ValidationResult(
    val isValid: Boolean,
    val errors: List<String>,
)
