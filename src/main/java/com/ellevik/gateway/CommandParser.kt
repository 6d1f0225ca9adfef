/*
 * Builds a CommandEnvelope from a type and raw JSON body, returning a Result that holds any
 * failure instead of throwing.
 */
package com.ellevik.gateway

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

object CommandParser {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }
    fun parse(type: String?, body: String?) = runCatching {
        // Null or blank input fails with message invalid_payload, and JSON that is not an object
        // fails in jsonObject.
        require(!type.isNullOrBlank() && !body.isNullOrBlank()) { "invalid_payload" }
        val obj = json.parseToJsonElement(body).jsonObject
        // Metadata is read from the body, which still keeps those keys; priority "3" or 3 gives 3,
        // and "x" gives null.
        CommandEnvelope(
            type = type,
            body = obj,
            priority = (obj["priority"] as? JsonPrimitive)?.content?.toIntOrNull(),
            requestId = (obj["requestId"] as? JsonPrimitive)?.content,
            timestamp = (obj["timestamp"] as? JsonPrimitive)?.content?.toLongOrNull()
        )
    }
}
