/*
 * Receives SDK send-data broadcasts and passes each one through a chain of checks before handing
 * the message to RelayService. The steps are: resolve the sender package, check it against
 * AllowedSenders, rate-limit it, confirm it by UID or foreground state, then require a message
 * that SdkMessageParser accepts. Each failing step broadcasts its own error code through
 * ErrorBroadcaster and returns without starting the service. Those errors carry the package in
 * their details, so they are sent to that package. Parsing here only validates: RelayService
 * parses the raw string again.
 */
package com.ellevik.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import com.ellevik.data.sdk.AllowedSenders
import com.ellevik.data.sdk.SdkMessageParser

class LiveplugReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Intents with any other action are ignored without an error.
        if (intent.action != ACTION_SEND_DATA) return

        // From Android 14 on, the claimed package must be the one the system names for the sender
        // that shares its identity.
        val senderPackage = (intent.getStringExtra(EXTRA_SENDER_PACKAGE)
            ?: intent.`package`
            ?: intent.component?.packageName)
            ?.takeIf { Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || it == sentFromPackage }
        // Null when no package is named at all, or, on Android 14+, when the claimed one differs
        // from sentFromPackage. No details are passed, so this error goes only to permission
        // holders.
        if (senderPackage == null) {
            ErrorBroadcaster.send(context, "E_SENDER", "sender_missing")
            return
        }

        if (!AllowedSenders.isAllowed(context, senderPackage)) {
            ErrorBroadcaster.send(context, "E_AUTH", "sender_rejected", mapOf("package" to senderPackage))
            StructuredLogger.w(TAG, "sender_rejected", mapOf("package" to senderPackage))
            return
        }

        // The key includes the package, so each sender gets its own window of 60 events per
        // minute.
        if (!RateLimiter.allow(context, "sdk:$senderPackage")) {
            ErrorBroadcaster.send(context, "E_RATE", "rate_limited", mapOf("package" to senderPackage))
            return
        }

        val foregroundChecker = LiveAppForegroundChecker(context)
        // Below Android 14 there is no sender UID here, so INVALID_UID makes the UID match fail
        // and trust rests on foreground state alone.
        val senderUid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) sentFromUid else Process.INVALID_UID
        if (!foregroundChecker.isSenderTrusted(context, senderPackage, senderUid)) {
            ErrorBroadcaster.send(context, "E_STATE", "sender_not_foreground", mapOf("package" to senderPackage))
            StructuredLogger.w(TAG, "sender_not_foreground", mapOf("package" to senderPackage))
            return
        }

        val message = intent.getStringExtra(EXTRA_MESSAGE)
        if (message == null) {
            ErrorBroadcaster.send(context, "E_PAYLOAD", "message_missing", mapOf("package" to senderPackage))
            return
        }

        SdkMessageParser.parse(message).onFailure { error ->
            ErrorBroadcaster.send(context, "E_JSON", "payload_invalid", mapOf("package" to senderPackage))
            StructuredLogger.w(TAG, "payload_invalid", mapOf("package" to senderPackage), error)
            return
        }

        // The service receives the raw message and the already resolved package, not the parsed
        // result.
        val serviceIntent = Intent(context, RelayService::class.java).apply {
            action = "com.ellevik.sdk.ACTION_PROCESS"
            putExtra(EXTRA_MESSAGE, message)
            putExtra(EXTRA_SENDER_PACKAGE, senderPackage)
        }

        // From Android 8 the started service must call startForeground soon after it starts, which
        // RelayService does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }

    companion object {
        const val ACTION_SEND_DATA = "com.ellevik.sdk.SEND_DATA"
        const val EXTRA_MESSAGE = "liveplug_json"
        const val EXTRA_SENDER_PACKAGE = "liveplug_sender"
        private const val TAG = "LiveplugReceiver"
    }
}
