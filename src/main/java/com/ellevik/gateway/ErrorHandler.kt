/*
 * Builds failed command results, one factory per error code, and suspends for a capped, doubling
 * delay on each attempt.
 */
package com.ellevik.gateway

import kotlinx.coroutines.delay

class ErrorHandler {
    fun malformed(details: String) = CommandResult(false, ErrorCodes.MALFORMED_JSON, details, null)
    fun unknown(type: String) = CommandResult(false, ErrorCodes.UNKNOWN_COMMAND, type, null)
    fun validation(details: String) = CommandResult(false, ErrorCodes.VALIDATION_FAILED, details, null)
    fun processing(details: String) = CommandResult(false, ErrorCodes.PROCESSING_FAILED, details, null)
    fun security(details: String) = CommandResult(false, ErrorCodes.SECURITY_VIOLATION, details, null)
    fun timeout(details: String) = CommandResult(false, ErrorCodes.TIMEOUT, details, null)
    fun network(details: String) = CommandResult(false, ErrorCodes.NETWORK, details, null)
    suspend fun backoff(attempt: Int) {
        val base = 200L
        val max = 5_000L
        // Delay doubles from 200 ms: attempt 0 waits 200, attempt 3 waits 1600, and attempt 5
        // would give 6400, so it is capped at 5000.
        val delayMs = minOf(max, base * (1 shl attempt))
        delay(delayMs)
    }
}
