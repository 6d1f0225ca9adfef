package com.ellevik.gateway

/**
 * Outcome of one command: [code] is "OK" on success, otherwise one of [ErrorCodes].
 */
data class CommandResult(
    val success: Boolean,
    val code: String,
    val message: String,
    val payload: Map<String, Any?>?
)
