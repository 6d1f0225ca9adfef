/*
 * Implements CommandHandler for "shop_request": validate accepts any body, and execute returns a
 * fixed successful CommandResult on the IO dispatcher after publishing a shop_request event
 * through GatewayEventNotifier.
 */
package com.ellevik.gateway.handlers

import android.content.Context
import com.ellevik.gateway.CommandHandler
import com.ellevik.gateway.CommandResult
import com.ellevik.plugins.GatewayEventNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

class ShopRequestHandler : CommandHandler {
    override val type: String
        get() = "shop_request"

    override suspend fun validate(body: JsonObject): Result<Unit> =
        Result.success(Unit)

    override suspend fun execute(context: Context, body: JsonObject): Result<CommandResult> =
        withContext(Dispatchers.IO) {
            val result = Result.success(
                CommandResult(
                    true,
                    "OK",
                    "shop_request_processed",
                    null
                )
            )

            if (result.isSuccess) {
                // The body is never read here, so the event's payload map is empty whatever keys
                // the request held.
                GatewayEventNotifier.notify(
                    "shop_request",
                    emptyMap()
                )
            }

            result
        }
}
