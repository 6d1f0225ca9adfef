/*
 * Implements CommandHandler for "session_join": validate requires sessionId and userId keys, and
 * execute builds a fixed successful CommandResult on the IO dispatcher, publishes a session_join
 * event through GatewayEventNotifier with the two ids from the body, then returns that result.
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

class SessionJoinHandler : CommandHandler {
    override val type: String
        get() = "session_join"

    override suspend fun validate(body: JsonObject): Result<Unit> =
        if (body["sessionId"] != null && body["userId"] != null)
            Result.success(Unit)
        else
            Result.failure(IllegalArgumentException("sessionId_userId_required"))

    override suspend fun execute(context: Context, body: JsonObject): Result<CommandResult> =
        withContext(Dispatchers.IO) {
            val result = Result.success(
                CommandResult(
                    true,
                    "OK",
                    "joined",
                    null
                )
            )

            // The result is built as a success just above, so the event is sent on every call.
            if (result.isSuccess) {
                // jsonPrimitive throws if the value is an object or array, and that exception
                // leaves execute instead of becoming a Result.failure; a JSON null gives the
                // string "null".
                val sessionId = body["sessionId"]?.jsonPrimitive?.content
                val userId = body["userId"]?.jsonPrimitive?.content
                GatewayEventNotifier.notify(
                    "session_join",
                    mapOf("sessionId" to sessionId, "userId" to userId)
                )
            }

            result
        }
}
