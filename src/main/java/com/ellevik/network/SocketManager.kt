/*
 * Wraps one Socket.IO client connection and republishes its connect, disconnect, "message" and
 * "game_update" events as flows. Callers send through emit, which writes straight to a connected
 * socket or else queues the event and starts a connect. On connect, the listener drains the queue,
 * starts a periodic heartbeat and rejoins the remembered session. On disconnect, the heartbeat
 * stops and a reconnect is scheduled unless disconnect() cleared shouldReconnect. Outgoing maps
 * and lists become org.json values, and incoming JSON objects, strings or maps become plain maps
 * with string keys.
 */
package com.ellevik.network

import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class SocketManager @Inject constructor() {
    private var socket: Socket? = null
    /**
     * Runs the delayed reconnects and the heartbeat; SupervisorJob keeps one failing child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var heartbeatJob: Job? = null
    /**
     * Remembered so that emit and the disconnect listener can reconnect without the caller passing
     * the URL again.
     */
    private var currentUrl: String? = null
    private var currentUserId: String? = null
    /**
     * Set by joinSession and cleared by leaveSession; the connect listener rejoins it after each
     * connect, and heartbeats are sent only while it is non-null.
     */
    private var currentSessionId: String? = null

    // Connection and incoming event streams
    private val _onConnect = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val onConnect: SharedFlow<Unit> = _onConnect.asSharedFlow()

    private val _onDisconnect = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val onDisconnect: SharedFlow<Unit> = _onDisconnect.asSharedFlow()

    /**
     * The 64-slot buffer lets tryEmit from socket callbacks succeed without suspending; if
     * subscribers fall further behind, tryEmit returns false and the payload is lost.
     */
    private val _onMessageReceived = MutableSharedFlow<Map<String, Any?>>(extraBufferCapacity = 64)
    val onMessageReceived: SharedFlow<Map<String, Any?>> = _onMessageReceived.asSharedFlow()

    private val _onGameUpdate = MutableSharedFlow<Map<String, Any?>>(extraBufferCapacity = 64)
    val onGameUpdate: SharedFlow<Map<String, Any?>> = _onGameUpdate.asSharedFlow()

    private val _connectionState = MutableStateFlow(false)
    val connectionState: StateFlow<Boolean> = _connectionState.asStateFlow()

    /**
     * Starts at 0 so the first connect() always passes the throttle.
     */
    private var lastConnectAttempt = 0L
    private val reconnectIntervalMillis = 2_000L
    private var shouldReconnect = true
    private val offlineQueue = ArrayDeque<QueuedEmit>()
    private val heartbeatIntervalMillis = 30_000L

    /**
     * With 128 events already queued, a 129th evicts the oldest, so only the newest 128 are sent
     * after reconnecting.
     */
    private val maxQueueSize = 128

    /**
     * Queued events are flushed before the session:join below, so the join reaches the server
     * after them; with no remembered session only the flush and heartbeat happen.
     */
    private val onConnectListener = Emitter.Listener {
        _connectionState.value = true
        _onConnect.tryEmit(Unit)
        flushOfflineQueue()
        startHeartbeat()

        val sessionId = currentSessionId ?: return@Listener
        // A missing or blank user id falls back to "android", as in joinSession and leaveSession.
        val userId = currentUserId?.takeIf { it.isNotBlank() } ?: "android"
        emit(
            "session:join",
            mapOf(
                "sessionId" to sessionId,
                "userId" to userId,
                "timestamp" to System.currentTimeMillis()
            )
        )
    }

    private val onDisconnectListener = Emitter.Listener {
        _connectionState.value = false
        _onDisconnect.tryEmit(Unit)
        stopHeartbeat()

        // disconnect() clears this flag so an intentional close is not followed by a reconnect,
        // even one already waiting.
        if (shouldReconnect) {
            val url = currentUrl ?: return@Listener
            scope.launch {
                delay(reconnectIntervalMillis)
                if (shouldReconnect) connect(url)
            }
        }
    }

    /**
     * Only the first argument is read; one that cannot become a map, such as a number or an
     * unparsable string, is dropped.
     */
    private val onMessageListener = Emitter.Listener { args ->
        val payload = args.firstOrNull()?.toMapPayload() ?: return@Listener
        _onMessageReceived.tryEmit(payload)
    }

    private val onGameUpdateListener = Emitter.Listener { args ->
        val payload = args.firstOrNull()?.toMapPayload() ?: return@Listener
        _onGameUpdate.tryEmit(payload)
    }

    /**
     * Allows at most one attempt per reconnectIntervalMillis: with the last attempt at 10 000 ms
     * and a call at 11 500 ms, the call only schedules a retry about 2 000 ms later. Past the
     * throttle, a connected socket is kept; otherwise a new socket is built, wired to the four
     * listeners and connected.
     */
    fun connect(url: String) {
        currentUrl = url
        shouldReconnect = true

        val now = System.currentTimeMillis()
        // Too soon after the last attempt: retry once the interval has passed, unless
        // disconnect() was called meanwhile
        if (now - lastConnectAttempt < reconnectIntervalMillis) {
            scope.launch {
                delay(reconnectIntervalMillis)
                if (shouldReconnect) connect(url)
            }
            return
        }
        // Stamped only when the throttle lets the call through, so delayed retries are measured
        // from the last real attempt.
        lastConnectAttempt = now

        val current = socket
        if (current?.connected() == true) return
        // Removing every listener from the old socket stops its late events from reaching the
        // shared flows or scheduling reconnects.
        current?.off()

        socket = IO.socket(url).apply {
            on(Socket.EVENT_CONNECT, onConnectListener)
            on(Socket.EVENT_DISCONNECT, onDisconnectListener)
            on("message", onMessageListener)
            on("game_update", onGameUpdateListener)
            connect()
        }
    }

    /**
     * shouldReconnect is cleared first so neither the disconnect listener nor an already delayed
     * retry reconnects. Listeners are removed before disconnecting, so the state flag and
     * heartbeat are reset here rather than by the listener.
     */
    fun disconnect() {
        shouldReconnect = false
        socket?.off()
        socket?.disconnect()
        socket = null
        _connectionState.value = false
        stopHeartbeat()
    }

    /**
     * When not connected, the event is queued and a connect is tried if a URL was ever given; the
     * connect listener later flushes the queue.
     */
    fun emit(event: String, data: Any) {
        val current = socket
        if (current?.connected() == true) {
            emitDirect(current, event, data)
            return
        }

        enqueue(event, data)
        currentUrl?.let { connect(it) }
    }

    /**
     * A null or blank userId keeps the stored one. The join goes out under two event names with
     * different key styles, and the session id doubles as room_id; offline, both are queued.
     */
    fun joinSession(sessionId: String, userId: String? = null) {
        currentSessionId = sessionId
        if (!userId.isNullOrBlank()) {
            currentUserId = userId
        }

        val effectiveUserId = currentUserId?.takeIf { it.isNotBlank() } ?: "android"
        val connected = socket?.connected() == true
        Log.i(
            "ELLEVIK_COLLAB",
            "socket session:join sid=$sessionId uid=$effectiveUserId connected=$connected"
        )

        emit(
            "session:join",
            mapOf(
                "sessionId" to sessionId,
                "userId" to effectiveUserId,
                "timestamp" to System.currentTimeMillis()
            )
        )

        emit(
            "player_join",
            mapOf(
                "session_id" to sessionId,
                "room_id" to sessionId,
                "user_id" to effectiveUserId
            )
        )
    }

    /**
     * The remembered session is cleared only when it matches, so leaving a different one keeps its
     * heartbeat and rejoin in place.
     */
    fun leaveSession(sessionId: String) {
        val userId = currentUserId?.takeIf { it.isNotBlank() } ?: "android"
        emit(
            "session:leave",
            mapOf(
                "sessionId" to sessionId,
                "userId" to userId,
                "timestamp" to System.currentTimeMillis()
            )
        )

        if (currentSessionId == sessionId) {
            currentSessionId = null
        }
    }

    private fun enqueue(event: String, data: Any) {
        if (offlineQueue.size >= maxQueueSize) {
            offlineQueue.removeFirst()
        }
        offlineQueue.addLast(QueuedEmit(event, data))
    }

    /**
     * Does nothing unless the socket is connected; events go out in the order they were queued.
     */
    private fun flushOfflineQueue() {
        val current = socket ?: return
        if (!current.connected()) return

        while (offlineQueue.isNotEmpty()) {
            val (queuedEvent, queuedData) = offlineQueue.removeFirst()
            emitDirect(current, queuedEvent, queuedData)
        }
    }

    private fun emitDirect(current: Socket, event: String, data: Any) {
        // Maps and lists are converted to org.json types before sending.
        val payload = toJsonValue(data)
        current.emit(event, payload)
    }

    /**
     * At most one loop runs. The first beat goes out at once and then every 30 s, sent directly
     * rather than through emit so beats are never queued while offline.
     */
    private fun startHeartbeat() {
        if (heartbeatJob?.isActive == true) return
        heartbeatJob = scope.launch {
            while (isActive) {
                val sessionId = currentSessionId
                val current = socket
                if (sessionId != null && current?.connected() == true) {
                    emitDirect(
                        current,
                        "heartbeat",
                        mapOf(
                            "sessionId" to sessionId,
                            "timestamp" to System.currentTimeMillis()
                        )
                    )
                }
                delay(heartbeatIntervalMillis)
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * Recurses through nested maps and lists; JSON values and scalars such as strings, numbers and
     * booleans pass through unchanged.
     */
    private fun toJsonValue(value: Any): Any {
        return when (value) {
            is JSONObject -> value
            is JSONArray -> value
            is Map<*, *> -> value.toStringKeyMap().toJsonObject()
            is List<*> -> value.toJsonArray()
            else -> value
        }
    }

    private fun Map<String, Any>.toJsonObject(): JSONObject {
        val json = JSONObject()
        forEach { (key, raw) ->
            json.put(key, toJsonValue(raw))
        }
        return json
    }

    /**
     * Drops entries with a non-String key or a null value: mapOf(1 to "a", "b" to null, "c" to 2)
     * becomes {"c": 2}.
     */
    private fun Map<*, *>.toStringKeyMap(): Map<String, Any> {
        val mapped = LinkedHashMap<String, Any>()
        forEach { (k, v) ->
            if (k is String && v != null) {
                mapped[k] = v
            }
        }
        return mapped
    }

    /**
     * Null items are skipped, so listOf(1, null, 2) becomes [1,2] and later indices shift.
     */
    private fun List<*>.toJsonArray(): JSONArray {
        val json = JSONArray()
        forEach { item ->
            if (item != null) {
                json.put(toJsonValue(item))
            }
        }
        return json
    }

    /**
     * A string is parsed as a JSON object, and a parse failure yields null instead of throwing;
     * for maps, entries with non-String keys are dropped but null values are kept.
     */
    private fun Any.toMapPayload(): Map<String, Any?>? {
        return when (this) {
            is JSONObject -> this.toMap()
            is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
            is Map<*, *> -> this.entries
                .mapNotNull { (k, v) -> (k as? String)?.let { it to v } }
                .toMap()
            else -> null
        }
    }

    /**
     * JSONObject.NULL fields are left out, so a JSON null is absent from the map rather than
     * stored as null; nested objects and arrays are converted recursively.
     */
    private fun JSONObject.toMap(): Map<String, Any> {
        val out = mutableMapOf<String, Any>()
        keys().forEach { key ->
            val value = opt(key) ?: return@forEach
            out[key] = when (value) {
                is JSONObject -> value.toMap()
                is JSONArray -> value.toList()
                JSONObject.NULL -> return@forEach
                else -> value
            }
        }
        return out
    }

    /**
     * Follows the same rules as JSONObject.toMap, so [1,null,{"a":2}] becomes [1, {a=2}].
     */
    private fun JSONArray.toList(): List<Any> {
        val list = mutableListOf<Any>()
        for (index in 0 until length()) {
            val value = opt(index) ?: continue
            list += when (value) {
                is JSONObject -> value.toMap()
                is JSONArray -> value.toList()
                JSONObject.NULL -> continue
                else -> value
            }
        }
        return list
    }

    /**
     * Holds one pending event until flushOfflineQueue destructures and sends it.
     */
    private data class QueuedEmit(val event: String, val data: Any)
}
