/*
 * Records gateway events through StructuredLogger and, for audits, also as documents in the
 * Firestore gateway_audit collection. audit logs the event first, then builds a map of event,
 * command type, request id, current time and status, merged with caller details. info and error
 * only forward to StructuredLogger.
 */
package com.ellevik.gateway

import android.content.Context
import com.google.firebase.firestore.FirebaseFirestore
import com.ellevik.sdk.StructuredLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CommandLogger {
    suspend fun audit(context: Context, event: String, envelope: CommandEnvelope, status: String, details: Map<String, Any?> = emptyMap()) {
        StructuredLogger.i("Gateway", "event=$event status=$status", mapOf("type" to envelope.type, "requestId" to envelope.requestId))
        val db = FirebaseFirestore.getInstance()
        // Details are added last, so a details key such as status replaces the built-in value.
        val data = hashMapOf(
            "event" to event,
            "type" to envelope.type,
            "requestId" to envelope.requestId,
            "timestamp" to System.currentTimeMillis(),
            "status" to status
        ) + details
        // The Firestore add call is made on the IO dispatcher.
        withContext(Dispatchers.IO) {
            db.collection("gateway_audit").add(data)
        }
    }
    fun info(tag: String, message: String, data: Map<String, Any?> = emptyMap()) {
        StructuredLogger.i(tag, message, data)
    }
    fun error(tag: String, code: String, message: String, data: Map<String, Any?> = emptyMap(), t: Throwable? = null) {
        StructuredLogger.e(tag, "code=$code message=$message", data, t)
    }
}
