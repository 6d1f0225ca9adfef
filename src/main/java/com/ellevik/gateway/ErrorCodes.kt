/*
 * Fixed code strings that the gateway's error results and error log entries carry.
 */
package com.ellevik.gateway

object ErrorCodes {
    const val MALFORMED_JSON = "E_JSON"
    const val UNKNOWN_COMMAND = "E_UNKNOWN"
    const val VALIDATION_FAILED = "E_VALIDATION"
    const val PROCESSING_FAILED = "E_PROCESS"
    const val SECURITY_VIOLATION = "E_SECURITY"
    const val TIMEOUT = "E_TIMEOUT"
    const val NETWORK = "E_NETWORK"
}
