/*
 * Turns SDK message JSON into an SdkMessage in stages: a byte-size limit, a structural check on
 * the raw JSON tree, Gson mapping of that tree, then the model's own validate(). Each stage
 * reports failure by throwing, and parse hands the last error back as Result.failure with a short
 * code such as "type_missing" or "payload_too_large". toJson and toPayloadMap reuse the same Gson
 * instance to serialize messages and to read payloads as maps.
 */
package com.ellevik.data.sdk

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.ellevik.domain.model.SdkMessage

object SdkMessageParser {
    private const val MAX_PAYLOAD_BYTES = 1024 * 1024
    private const val MAX_RETRIES = 2

    private val gson: Gson = GsonBuilder().create()
    private val messageType = object : TypeToken<SdkMessage>() {}.type

    fun parse(json: String): Result<SdkMessage> {
        // Counts UTF-8 bytes, not characters: 600,000 copies of "é" are 1,200,000 bytes, which is
        // over the 1,048,576-byte limit.
        if (json.toByteArray(Charsets.UTF_8).size > MAX_PAYLOAD_BYTES) {
            return Result.failure(IllegalArgumentException("payload_too_large"))
        }

        var lastError: Throwable? = null
        repeat(MAX_RETRIES + 1) {
            runCatching {
                val root = validateStructure(json)
                // The serialized payload must also stay within the size limit.
                root.get("payload")?.toString()?.let { payloadString ->
                    if (payloadString.toByteArray(Charsets.UTF_8).size > MAX_PAYLOAD_BYTES) {
                        error("payload_too_large")
                    }
                }
                // Gson maps the tree that has already been parsed, so the JSON text is not parsed
                // a second time.
                val message = gson.fromJson<SdkMessage>(root, messageType)
                val validation = message.validate()
                if (!validation.isValid) error(validation.errors.joinToString(","))
                message
            }.onSuccess {
                return Result.success(it)
            }.onFailure {
                lastError = it
            }
        }
        // Returns the error from the final attempt; the fallback applies only if lastError was
        // never set.
        return Result.failure(lastError ?: IllegalStateException("parse_failed"))
    }

    fun toJson(message: SdkMessage): Result<String> = runCatching { gson.toJson(message) }

    fun toPayloadMap(payload: JsonElement): Map<String, Any?> {
        val mapType = object : TypeToken<Map<String, Any?>>() {}.type
        // A JSON null payload makes Gson return null, which becomes an empty map.
        return gson.fromJson(payload, mapType) ?: emptyMap()
    }

    private fun validateStructure(json: String): JsonObject {
        val element = JsonParser.parseString(json)
        if (!element.isJsonObject) error("invalid_json_object")
        val root = element.asJsonObject

        requireField(root, "type")
        requireField(root, "payload")
        requireField(root, "timestamp")
        requireField(root, "sessionId")

        // The check is false only when the field is a JSON primitive, so an object, an array or an
        // explicit JSON null fails it.
        if (root.get("type")?.let { !it.isJsonPrimitive } != false) error("type_invalid")
        if (root.get("sessionId")?.let { !it.isJsonPrimitive } != false) error("session_id_invalid")
        if (root.get("timestamp")?.let { !it.isJsonPrimitive } != false) error("timestamp_invalid")

        return root
    }

    private fun requireField(root: JsonObject, key: String) {
        if (!root.has(key)) error("${key}_missing")
    }
}
