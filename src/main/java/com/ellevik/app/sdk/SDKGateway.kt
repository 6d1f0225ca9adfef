/*
 * Accepts messages from other apps, checks them, wraps each in a JSON envelope and sends it to
 * Firestore, the socket connection, or both, depending on its type. routeMessage drives the flow
 * on a background coroutine. It normalizes the type, then runs the sender check in
 * SecurityValidator, the GatewayRateLimiter check and validateRequiredFields in that order,
 * stopping with an ErrorBroadcaster code at the first failure. A message that passes is built by
 * enrichMessage, dispatched by the companion's type sets and answered with an SDK_ACK to the
 * sending package.
 */
package com.ellevik.app.sdk

import android.content.Context
import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.ellevik.config.AppConfig
import com.ellevik.network.SocketManager
import com.ellevik.sdk.ErrorBroadcaster
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class SDKGateway private constructor(
    private val context: Context,
    private val firestore: FirebaseFirestore,
    private val socketManager: SocketManager
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later routeMessage calls
     * still run; the IO dispatcher keeps the work off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val rateLimiter = GatewayRateLimiter()
    private val validator = SecurityValidator(context)

    companion object {
        private const val TAG = "SDKGateway"
        // Keys are the lower-case spellings looked up by normalizeMessageType, and each maps to
        // the canonical upper-case type used by the routing sets below.
        private val TYPE_ALIASES = mapOf(
            "session_create" to "SESSION_CREATE",
            "session_join" to "SESSION_JOIN",
            "session_leave" to "SESSION_LEAVE",
            "session_end" to "SESSION_END",
            "chat_message" to "CHAT_MESSAGE",
            "invitation_send" to "INVITATION_SEND",
            "invitation_accept" to "INVITATION_ACCEPT",
            "invitation_decline" to "INVITATION_DECLINE",
            "position_update" to "POSITION_UPDATE",
            "player_action" to "PLAYER_ACTION",
            "cursor_update" to "CURSOR_UPDATE",
            "game_event" to "GAME_EVENT",
            "realtime_sync" to "REALTIME_SYNC",
            "session_state_update" to "SESSION_STATE_UPDATE",
            "participant_update" to "PARTICIPANT_UPDATE",
            "shop_request" to "SHOP_REQUEST"
        )

        // Volatile so that a thread reading instance outside the lock sees a fully constructed
        // gateway.
        @Volatile
        private var instance: SDKGateway? = null

        // Double-checked locking means only the first call builds the gateway, so the firestore
        // and socketManager passed on later calls are ignored. The singleton keeps the application
        // context rather than the caller's, so it never holds a short-lived context.
        fun getInstance(context: Context, firestore: FirebaseFirestore, socketManager: SocketManager): SDKGateway {
            return instance ?: synchronized(this) {
                instance ?: SDKGateway(context.applicationContext, firestore, socketManager).also {
                    instance = it
                }
            }
        }

        @JvmStatic
        fun normalizeMessageType(rawType: String): String {
            // The input is trimmed, then its lower-cased form is looked up. For example, "
            // session_join " gives "SESSION_JOIN", and a type not in the table such as "Foo" is
            // upper-cased to "FOO". Whitespace-only input gives "", which routeMessage rejects as
            // type_missing. Locale.ROOT keeps the case mapping independent of the device locale.
            val trimmed = rawType.trim()
            if (trimmed.isEmpty()) return ""
            val lower = trimmed.lowercase(Locale.ROOT)
            return TYPE_ALIASES[lower] ?: trimmed.uppercase(Locale.ROOT)
        }

        // These types are written only to Firestore, under a path chosen by routeToFirebase.
        internal val FIREBASE_TYPES = setOf(
            "SESSION_CREATE", "SESSION_JOIN", "SESSION_LEAVE", "SESSION_END",
            "CHAT_MESSAGE", "INVITATION_SEND", "INVITATION_ACCEPT", "INVITATION_DECLINE",
            "SHOP_REQUEST"
        )

        // These types go only over the socket, and resolvePriority marks them "high".
        internal val WEBSOCKET_TYPES = setOf(
            "POSITION_UPDATE", "PLAYER_ACTION", "CURSOR_UPDATE", "GAME_EVENT", "REALTIME_SYNC"
        )

        // These types go to both targets, Firestore first.
        internal val HYBRID_TYPES = setOf("SESSION_STATE_UPDATE", "PARTICIPANT_UPDATE")
    }

    /**
     * Returns at once. All checks and errors are handled inside the launched coroutine, so the
     * sender learns the outcome only through an ErrorBroadcaster code or the SDK_ACK relay.
     */
    fun routeMessage(
        packageName: String,
        messageType: String,
        timestamp: Long,
        sessionId: String,
        userId: String,
        payload: Map<String, Any?>,
        requestId: String? = null,
        appId: String? = null
    ) {
        scope.launch {
            try {
                val normalizedType = normalizeMessageType(messageType)
                if (normalizedType.isBlank()) {
                    ErrorBroadcaster.send(context, "E_VALIDATION", "type_missing", mapOf("package" to packageName))
                    return@launch
                }

                if (!validator.isAppAuthorized(packageName)) {
                    Log.w(TAG, "Unauthorized app: $packageName")
                    ErrorBroadcaster.send(context, "E_AUTH", "app_not_authorized", mapOf("package" to packageName))
                    return@launch
                }

                // Only authorized apps reach this check, which is keyed by package and normalized
                // type.
                if (!rateLimiter.checkLimit(packageName, normalizedType)) {
                    Log.w(TAG, "Rate limit exceeded: $packageName/$normalizedType")
                    ErrorBroadcaster.send(context, "E_RATE", "rate_limited", mapOf("package" to packageName, "type" to normalizedType))
                    return@launch
                }

                val validationError = validateRequiredFields(normalizedType, sessionId, userId, payload)
                if (validationError != null) {
                    Log.w(TAG, "Validation failed: $validationError")
                    ErrorBroadcaster.send(context, "E_VALIDATION", validationError, mapOf("package" to packageName, "type" to normalizedType))
                    return@launch
                }

                val enriched = enrichMessage(packageName, normalizedType, timestamp, sessionId, userId, payload, requestId, appId)

                // A type in none of the sets is not rejected; it falls to the else branch and goes
                // to the socket.
                when {
                    FIREBASE_TYPES.contains(normalizedType) -> {
                        routeToFirebase(enriched)
                    }
                    WEBSOCKET_TYPES.contains(normalizedType) -> {
                        routeToWebSocket(enriched)
                    }
                    HYBRID_TYPES.contains(normalizedType) -> {
                        routeToFirebase(enriched)
                        routeToWebSocket(enriched)
                    }
                    else -> {
                        Log.w(TAG, "Unknown message type: $normalizedType - forwarding to WebSocket")
                        routeToWebSocket(enriched)
                    }
                }

                // The ack follows dispatch but does not wait for the Firestore write, whose result
                // only reaches the listeners in routeToFirebase, so "accepted" does not mean
                // stored.
                relayAckToLiveApp(packageName, normalizedType, sessionId, requestId)

                Log.d(TAG, "Routed $normalizedType from $packageName")
            } catch (e: Exception) {
                Log.e(TAG, "Routing error", e)
                ErrorBroadcaster.send(context, "E_PROCESS", "routing_error", mapOf("package" to packageName))
            }
        }
    }

    /**
     * The ack goes back to the package that sent the message. It includes sessionId and requestId
     * only when they are non-blank, so the caller can match the ack to its request.
     */
    private fun relayAckToLiveApp(targetPackage: String, messageType: String, sessionId: String, requestId: String?) {
        val ackPayload = mutableMapOf<String, Any?>(
            "status" to "accepted",
            "originalType" to messageType
        )
        if (sessionId.isNotBlank()) ackPayload["sessionId"] = sessionId
        if (!requestId.isNullOrBlank()) ackPayload["requestId"] = requestId
        LiveAppDataRelay.sendToLiveApp(context, targetPackage, "SDK_ACK", ackPayload)
    }

    /**
     * True only for the 16 types in the three sets. Unknown types give false, even though
     * routeMessage still forwards them to the socket.
     */
    fun isGatewayType(messageType: String): Boolean {
        val normalizedType = normalizeMessageType(messageType)
        return normalizedType in FIREBASE_TYPES ||
            normalizedType in WEBSOCKET_TYPES ||
            normalizedType in HYBRID_TYPES
    }

    /**
     * Builds the envelope that both routes receive. Blank sessionId, userId, appId and requestId
     * are left out rather than written as empty strings, and routeToFirebase's optString default
     * of "" treats a missing sessionId as blank.
     */
    private fun enrichMessage(
        packageName: String,
        messageType: String,
        timestamp: Long,
        sessionId: String,
        userId: String,
        payload: Map<String, Any?>,
        requestId: String?,
        appId: String?
    ): JSONObject {
        return JSONObject().apply {
            put("version", "1.1")
            put("type", messageType)
            put("timestamp", timestamp)
            if (sessionId.isNotBlank()) put("sessionId", sessionId)
            if (userId.isNotBlank()) put("userId", userId)
            if (!appId.isNullOrBlank()) put("appId", appId)
            put("fromApp", packageName)
            put("priority", resolvePriority(messageType))
            if (!requestId.isNullOrBlank()) put("requestId", requestId)
            put("payload", JSONObject(payload))
        }
    }

    /**
     * For example, CURSOR_UPDATE and SESSION_END get "high", while CHAT_MESSAGE and the hybrid
     * SESSION_STATE_UPDATE get "normal".
     */
    private fun resolvePriority(messageType: String): String {
        return when {
            messageType in WEBSOCKET_TYPES -> "high"
            messageType == "SESSION_JOIN" -> "high"
            messageType == "SESSION_LEAVE" -> "high"
            messageType == "SESSION_CREATE" -> "high"
            messageType == "SESSION_END" -> "high"
            else -> "normal"
        }
    }

    /**
     * Returns an error code for the first missing field, or null when the message may proceed;
     * only SESSION_JOIN, SESSION_LEAVE and PLAYER_ACTION have checks. Session id is checked before
     * user id, so a SESSION_JOIN with both blank reports session_id_required.
     */
    private fun validateRequiredFields(
        messageType: String,
        sessionId: String,
        userId: String,
        payload: Map<String, Any?>
    ): String? {
        return when (messageType) {
            "SESSION_CREATE" -> null
            "SESSION_JOIN" -> {
                if (sessionId.isBlank()) "session_id_required"
                else if (userId.isBlank()) "user_id_required"
                else null
            }
            "SESSION_LEAVE" -> {
                if (sessionId.isBlank()) "session_id_required"
                else null
            }
            "SESSION_END" -> null
            "PLAYER_ACTION" -> {
                // containsKey only tests for the key, so an "action" entry mapped to null still
                // passes.
                if (sessionId.isBlank()) "session_id_required"
                else if (!payload.containsKey("action")) "action_required"
                else null
            }
            "CHAT_MESSAGE" -> null
            "INVITATION_SEND" -> null
            "INVITATION_ACCEPT" -> null
            "INVITATION_DECLINE" -> null
            "POSITION_UPDATE" -> null
            "CURSOR_UPDATE" -> null
            "GAME_EVENT" -> null
            "REALTIME_SYNC" -> null
            "SHOP_REQUEST" -> null
            "SESSION_STATE_UPDATE" -> null
            "PARTICIPANT_UPDATE" -> null
            else -> null
        }
    }

    /**
     * The first matching rule wins. With sessionId "s1", SESSION_JOIN goes to
     * "sessions/s1/events", CHAT_MESSAGE to "sessions/s1/messages" and PARTICIPANT_UPDATE to
     * "sessions/s1/participants". With a blank sessionId, SESSION_CREATE and CHAT_MESSAGE fall
     * through to "sdk_events", while invitation types go to "invitations" either way.
     */
    private fun routeToFirebase(message: JSONObject) {
        val sessionIdValue = message.optString("sessionId", "")
        val messageType = message.optString("type", "")
        val collectionPath = when {
            messageType.startsWith("SESSION_") && sessionIdValue.isNotBlank() ->
                "sessions/$sessionIdValue/events"
            messageType == "CHAT_MESSAGE" && sessionIdValue.isNotBlank() ->
                "sessions/$sessionIdValue/messages"
            messageType.startsWith("INVITATION_") ->
                "invitations"
            messageType.startsWith("PARTICIPANT_") && sessionIdValue.isNotBlank() ->
                "sessions/$sessionIdValue/participants"
            messageType == "SHOP_REQUEST" ->
                "shop_requests"
            sessionIdValue.isNotBlank() ->
                "sessions/$sessionIdValue/events"
            else -> "sdk_events"
        }

        // add creates a document with a generated id and completes asynchronously. Its success or
        // failure is only logged, never sent back to the app.
        firestore.collection(collectionPath)
            .add(message.toMap())
            .addOnSuccessListener { Log.d(TAG, "Firebase OK: $messageType") }
            .addOnFailureListener { e -> Log.e(TAG, "Firebase FAIL: $messageType", e) }
    }

    /**
     * connect is called before every emit, using the configured URL, and the envelope is sent as a
     * map under the "sdk_message" event.
     */
    private fun routeToWebSocket(message: JSONObject) {
        socketManager.connect(AppConfig.socketUrl)
        socketManager.emit("sdk_message", message.toMap())
    }

    // Nested JSONObjects become nested maps, JSONArrays lists and JSON null null; other values are
    // kept as they are.
    private fun JSONObject.toMap(): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        keys().forEach { key ->
            val value = get(key)
            when (value) {
                is JSONObject -> map[key] = value.toMap()
                is JSONArray -> map[key] = value.toList()
                // JSONObject.NULL is a sentinel object, not Kotlin null, so it is matched by
                // equality and replaced with a real null.
                JSONObject.NULL -> map[key] = null
                else -> map[key] = value
            }
        }
        return map
    }

    /**
     * Converts arrays the same way, index by index, so an array of objects comes out as a list of
     * maps.
     */
    private fun JSONArray.toList(): List<Any?> = (0 until length()).map { index ->
        when (val value = get(index)) {
            is JSONObject -> value.toMap()
            is JSONArray -> value.toList()
            JSONObject.NULL -> null
            else -> value
        }
    }
}
