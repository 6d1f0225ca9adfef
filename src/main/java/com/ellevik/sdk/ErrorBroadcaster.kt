/*
 * Broadcasts an SDK error as an intent carrying a code, a message and the details serialized as
 * JSON, then appends the same error to ErrorStore. When the details hold a non-blank "package"
 * value, or failing that a non-blank "sender" value, the broadcast goes to that package alone.
 * Otherwise only receivers holding the LIVEPLUG permission get it.
 */
package com.ellevik.sdk

import android.content.Context
import android.content.Intent
import org.json.JSONObject

object ErrorBroadcaster {
    const val ACTION_ERROR = "com.ellevik.sdk.ERROR"
    const val EXTRA_CODE = "code"
    const val EXTRA_MESSAGE = "message"
    const val EXTRA_DETAILS = "details"

    fun send(context: Context, code: String, message: String, details: Map<String, Any?> = emptyMap()) {
        val intent = Intent(ACTION_ERROR).apply {
            putExtra(EXTRA_CODE, code)
            putExtra(EXTRA_MESSAGE, message)
            putExtra(EXTRA_DETAILS, JSONObject(details).toString())
        }
        // Deliver directly to the package named in the details; otherwise only to permission holders.
        val targetPackage = (details["package"] as? String)?.takeIf { it.isNotBlank() }
            ?: (details["sender"] as? String)?.takeIf { it.isNotBlank() }
        if (targetPackage != null) {
            intent.setPackage(targetPackage)
            context.sendBroadcast(intent)
        } else {
            context.sendBroadcast(intent, "com.ellevik.permission.LIVEPLUG")
        }
        // The error is recorded after either broadcast path, stamped with the wall-clock time of
        // sending.
        ErrorStore.record(context, System.currentTimeMillis(), code, message, details)
    }
}
