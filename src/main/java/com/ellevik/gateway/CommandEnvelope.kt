/*
 * Serializable command record holding a type name, its JSON body, and optional priority, request
 * id and timestamp.
 */
package com.ellevik.gateway

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CommandEnvelope(
    val type: String,
    val body: JsonObject,
    val priority: Int? = null,
    val requestId: String? = null,
    val timestamp: Long? = null
)
