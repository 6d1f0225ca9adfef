/*
 * Collects every socket game update from the moment this singleton is built and forwards it to a
 * LiveApp through LiveAppDataRelay.sendToLiveApp. For each update map it finds the target package,
 * event type, sender id and a JSON body. Updates with no target package are logged and dropped.
 */
package com.ellevik.app.sdk

import android.content.Context
import android.util.Log

import com.ellevik.network.SocketManager

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Relays socket game updates to LiveApps through [LiveAppDataRelay].
 */
@Singleton
class LiveAppSocketRelay @Inject constructor(
    @ApplicationContext private val context: Context,
    private val socketManager: SocketManager,
) {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        scope.launch {
            socketManager.onGameUpdate.collect { payload ->
                relayGameUpdate(payload)
            }
        }
    }

    internal fun relayGameUpdate(payload: Map<String, Any?>) {
        val targetPackage = resolveTargetPackage(payload)
        if (targetPackage == null) {
            Log.w(TAG, "game_update ignored — no targetPackage keys=${payload.keys}")
            return
        }

        // A missing or blank type is sent as "GAME_EVENT", and a missing or blank fromApp is sent
        // as "ellevik".
        val eventType = payload["type"]?.toString()?.takeIf { it.isNotBlank() } ?: "GAME_EVENT"
        val bodyJson = buildBodyJson(payload)
        val senderId = payload["fromApp"]?.toString()
            ?.takeIf { it.isNotBlank() }
            ?: "ellevik"

        // sid is only logged. sessionId is preferred over room_id, and an empty string is used
        // when both are absent.
        val sid = payload["sessionId"]?.toString() ?: payload["room_id"]?.toString() ?: ""
        Log.i("ELLEVIK_COLLAB", "relay game_update type=$eventType sid=$sid target=$targetPackage")

        LiveAppDataRelay.sendToLiveApp(
            context,
            targetPackage,
            eventType,
            bodyJson,
            senderId,
        )
    }

    private fun resolveTargetPackage(payload: Map<String, Any?>): String? {
        // The first non-blank key in this order wins, so {"toApp":"a","packageName":"b"} targets
        // "a".
        for (key in listOf("targetPackage", "toApp", "packageName", "package", "liveapp_package")) {
            payload[key]?.toString()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return null
    }

    // A nested "payload" map or string is sent as is; otherwise the whole
    // payload minus the routing keys becomes the body.
    private fun buildBodyJson(payload: Map<String, Any?>): String {
        // {"toApp":"a","score":3} has no nested payload, so its body is {"score":3}.
        return when (val nested = payload["payload"]) {
            is Map<*, *> -> mapToJsonObject(nested).toString()
            is String -> nested
            else -> mapToJsonObject(payload.filterKeys {
                it !in setOf("targetPackage", "toApp", "packageName", "package", "liveapp_package")
            }).toString()
        }
    }

    private fun mapToJsonObject(map: Map<*, *>): JSONObject {
        val json = JSONObject()
        for ((key, value) in map) {
            // Non-String keys and null values are skipped, so they never reach the body JSON.
            if (key is String && value != null) {
                json.put(key, value)
            }
        }
        return json
    }

    private companion object {
        private const val TAG = "LiveAppSocketRelay"
    }
}
