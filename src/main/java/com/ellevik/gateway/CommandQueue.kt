package com.ellevik.gateway

import android.content.Context
import java.util.concurrent.PriorityBlockingQueue
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs queued commands one at a time through [CommandRouter.route], highest priority first (the
 * order [QueueItem] defines). A route that fails is tried again after [ErrorHandler.backoff], up
 * to [maxAttempts] times; each outcome is recorded with [CommandLogger.audit].
 */
class CommandQueue(private val router: CommandRouter) {
    private val errorHandler = ErrorHandler()
    private val maxAttempts = 3
    private val pending = PriorityBlockingQueue<QueueItem>()
    private val running = Mutex()

    // Each call adds one item and runs one; whoever gets the lock takes the highest waiting item.
    suspend fun enqueue(context: Context, item: QueueItem) {
        pending.add(item)
        running.withLock {
            val next = pending.poll() ?: return
            run(context, next)
        }
    }

    private suspend fun run(context: Context, item: QueueItem) {
        var attempt = 0
        while (true) {
            val result = router.route(context, item.envelope)
            if (result.isSuccess || attempt + 1 >= maxAttempts) {
                val outcome = result.getOrNull()
                val status = when {
                    outcome == null -> "failed"
                    outcome.success -> "success"
                    else -> "error"
                }
                CommandLogger.audit(
                    context,
                    "command",
                    item.envelope,
                    status,
                    mapOf(
                        "sender" to item.sender,
                        "priority" to item.priority,
                        "attempts" to attempt + 1,
                        "code" to (outcome?.code ?: ErrorCodes.PROCESSING_FAILED),
                        "message" to (outcome?.message ?: result.exceptionOrNull()?.message)
                    )
                )
                return
            }
            errorHandler.backoff(attempt)
            attempt++
        }
    }
}
