/*
 * Sends each command envelope to the handler registered for its type, then validates and executes
 * it under one shared time limit. Each kind of failure becomes an error result. Thrown exceptions
 * and timeouts come back as Result.failure and are logged as errors.
 */
package com.ellevik.gateway

import android.content.Context
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class CommandRouter(
    private val handlers: Map<String, CommandHandler>,
    private val logger: CommandLogger,
    private val errorHandler: ErrorHandler,
    private val timeoutMs: Long = 3_000L
) {
    suspend fun route(context: Context, envelope: CommandEnvelope): Result<CommandResult> {
        // An unregistered type returns a successful Result holding an unknown-command result and
        // is never logged.
        val handler = handlers[envelope.type] ?: return Result.success(errorHandler.unknown(envelope.type))
        return runCatching {
            withTimeout(timeoutMs) {
                val validation = handler.validate(envelope.body)
                // A failed validation ends the block early, so execute never runs.
                if (validation.isFailure) return@withTimeout errorHandler.validation(validation.exceptionOrNull()?.message ?: "validation")
                handler.execute(context, envelope.body).getOrElse { errorHandler.processing(it.message ?: "processing") }
            }
        }.onSuccess { logger.info("Gateway", "processed", mapOf("type" to envelope.type, "requestId" to envelope.requestId)) }
            .onFailure { logger.error("Gateway", if (it is TimeoutCancellationException) ErrorCodes.TIMEOUT else ErrorCodes.PROCESSING_FAILED, it.message ?: "error") }
    }
}
