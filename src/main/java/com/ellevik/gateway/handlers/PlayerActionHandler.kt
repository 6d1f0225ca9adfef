/*
 * Implements CommandHandler for "player_action": validate only checks that the body holds action
 * and sessionId keys, and execute returns a fixed successful CommandResult on the IO dispatcher
 * without reading the body or the context.
 */
package com.ellevik.gateway.handlers

import android.content.Context
import com.ellevik.gateway.CommandHandler
import com.ellevik.gateway.CommandResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

class PlayerActionHandler : CommandHandler {
    override val type: String
        get() = "player_action"

    /**
     * Only key presence is checked, so a JSON null value passes, while a body such as
     * {"action":"jump"} fails with action_sessionId_required.
     */
    override suspend fun validate(body: JsonObject): Result<Unit> =
        if (body["action"] != null && body["sessionId"] != null)
            Result.success(Unit)
        else
            Result.failure(IllegalArgumentException("action_sessionId_required"))

    override suspend fun execute(context: Context, body: JsonObject): Result<CommandResult> =
        withContext(Dispatchers.IO) {
            Result.success(
                CommandResult(
                    true,
                    "OK",
                    "action_processed",
                    null
                )
            )
        }
}
