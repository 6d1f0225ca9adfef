/*
 * Models a Gson-mapped SDK message and checks its fields. validate runs every rule and collects an
 * error code for each one that fails, instead of stopping at the first failure. resolvedMessageId
 * returns the sent id or builds one from the message contents.
 */
package com.ellevik.domain.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class SdkMessage(
    @SerializedName("type")
    val type: String,
    @SerializedName("payload")
    val payload: JsonElement,
    @SerializedName("timestamp")
    val timestamp: Long,
    @SerializedName("sessionId")
    val sessionId: String,
    @SerializedName("appId")
    val appId: String? = null,
    @SerializedName("messageId")
    val messageId: String? = null,
) {
    fun validate(): ValidationResult {
        val errors = mutableListOf<String>()
        if (type.isBlank()) errors.add("type_required")
        if (sessionId.isBlank()) errors.add("session_id_required")
        if (timestamp <= 0L) errors.add("timestamp_required")
        // A blank type yields both type_required and type_invalid, because a blank string is not
        // in allowedTypes.
        if (type !in allowedTypes) errors.add("type_invalid")
        if (payload.isJsonNull) errors.add("payload_required")
        return ValidationResult(errors.isEmpty(), errors)
    }

    fun resolvedMessageId(): String {
        // For example, session s1, timestamp 42 and type ACK give s1_42_ACK_ followed by the
        // payload hash, so identical messages share an id.
        return messageId ?: "${sessionId}_${timestamp}_${type}_${payload.hashCode()}"
    }

    companion object {
        const val TYPE_REALTIME = "REALTIME"
        const val TYPE_PERSISTENT = "PERSISTENT"
        const val TYPE_ACK = "ACK"
        const val TYPE_ERROR = "ERROR"

        /**
         * Only these four strings pass validate, and matching is case-sensitive.
         */
        val allowedTypes: Set<String> = setOf(
            TYPE_REALTIME,
            TYPE_PERSISTENT,
            TYPE_ACK,
            TYPE_ERROR,
        )
    }
}
