/*
 * Implements CommandHandler for "session_leave": validate requires only a sessionId key, and
 * execute returns a fixed successful CommandResult on the IO dispatcher after publishing a
 * session_leave event with that sessionId through GatewayEventNotifier.
 */
package com.ellevik.gateway.handlers

import android.content.Context
import com.ellevik.gateway.CommandHandler
import com.ellevik.gateway.CommandResult
import com.ellevik.plugins.GatewayEventNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class SessionLeaveHandler : CommandHandler {
    override val type: String
        get() = "session_leave"

    override suspend fun validate(body: JsonObject): Result<Unit> =
        if (body["sessionId"] != null)
            Result.success(Unit)
        else
            Result.failure(IllegalArgumentException("sessionId_required"))

    override suspend fun execute(context: Context, body: JsonObject): Result<CommandResult> =
        withContext(Dispatchers.IO) {
            val result = Result.success(
                CommandResult(
                    true,
                    "OK",
                    "left",
                    null
                )
            )

            if (result.isSuccess) {
                // A JSON null value passes validate and yields the string "null" here, while an
                // object or array value makes jsonPrimitive throw out of execute rather than
                // returning a failure.
                val sessionId = body["sessionId"]?.jsonPrimitive?.content
                GatewayEventNotifier.notify(
                    "session_leave",
                    mapOf("sessionId" to sessionId)
                )
            }

            result
        }
}
