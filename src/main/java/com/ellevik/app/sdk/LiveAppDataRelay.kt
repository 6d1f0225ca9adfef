package com.ellevik.app.sdk

import android.content.Context
import android.content.Intent
import android.util.Log
import com.ellevik.data.sdk.AllowedSenders
import org.json.JSONObject

/**
 * Sends typed data to another app as a package-scoped
 * [ACTION_RECEIVE_DATA] broadcast. The target package must pass the
 * [AllowedSenders] check, otherwise nothing is sent.
 */
object LiveAppDataRelay {

    private const val TAG = "LiveAppDataRelay"

    /**
     * Action of the broadcast sent to the target package.
     */
    const val ACTION_RECEIVE_DATA = "com.ellevik.sdk.RECEIVE_DATA"

    /**
     * Convenience overload for typed payloads — pass a `Map` and it is
     * serialized via `JSONObject` into the `body` extra.
     */
    fun sendToLiveApp(
        context: Context,
        targetPackage: String,
        type: String,
        body: Map<String, Any?>,
        senderId: String = "ellevik",
    ): Boolean {
        // Building the JSONObject can throw on values it cannot take. Then nothing is sent and
        // false is returned.
        val json = runCatching { JSONObject(body).toString() }
            .getOrElse {
                Log.w(TAG, "Failed to serialize body for $targetPackage", it)
                return false
            }
        return sendToLiveApp(context, targetPackage, type, json, senderId)
    }

    /**
     * Send a typed message to [targetPackage].
     *
     * @param context context used for `sendBroadcast`.
     * @param targetPackage package the broadcast is restricted to.
     * @param type message type, put into the `type` extra.
     * @param bodyJson payload, passed through as the `body` extra.
     * @param senderId sender id, put into the `senderId` extra.
     * @return `true` when the broadcast was sent; `false` when the
     *   package or type is blank or the package is not allowed.
     */
    fun sendToLiveApp(
        context: Context,
        targetPackage: String,
        type: String,
        bodyJson: String,
        senderId: String = "ellevik",
    ): Boolean {
        // Blank values are refused before the allow-list lookup runs.
        if (targetPackage.isBlank() || type.isBlank()) return false
        if (!AllowedSenders.isAllowed(context, targetPackage)) {
            Log.w(TAG, "Rejected relay to non-whitelisted package: $targetPackage")
            return false
        }
        val intent = Intent(ACTION_RECEIVE_DATA).apply {
            // Limits delivery to the one package, so no other receiver gets the payload.
            setPackage(targetPackage)
            putExtra("type", type)
            putExtra("senderId", senderId)
            putExtra("body", bodyJson)
            // Milliseconds since the epoch at send time, taken separately from the body.
            putExtra("timestamp", System.currentTimeMillis())
            // Lets the broadcast reach the target even while it is stopped, for example never
            // launched or force-stopped.
            addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        }
        context.sendBroadcast(intent)
        Log.d(TAG, "Relayed $type to $targetPackage")
        // True means the broadcast was handed to the system. It does not confirm the target
        // received it.
        return true
    }
}
