/*
 * Contract for one command type: check a JSON body and execute it with an Android Context, both
 * reporting outcomes as Result.
 */
package com.ellevik.gateway

import android.content.Context
import kotlinx.serialization.json.JsonObject

interface CommandHandler {
    val type: String
    suspend fun validate(body: JsonObject): Result<Unit>
    suspend fun execute(context: Context, body: JsonObject): Result<CommandResult>
}
