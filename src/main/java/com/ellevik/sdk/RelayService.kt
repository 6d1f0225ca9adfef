/*
 * Foreground service started by LiveplugReceiver that parses the forwarded message again and
 * acknowledges it to the sender package with an ACK broadcast. Each start posts a
 * minimal-importance notification on Android 8+, handles one intent and stops itself by start id.
 * It returns START_NOT_STICKY, so the system does not restart it after it is killed. A missing or
 * unparseable message produces an E_PAYLOAD or E_JSON error addressed to the sender instead of an
 * ACK.
 */
package com.ellevik.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.ellevik.R
import com.ellevik.data.sdk.SdkMessageParser

class RelayService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // LiveplugReceiver starts this with startForegroundService on Android 8+, which requires it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("liveplug_relay", "LiveApps", NotificationManager.IMPORTANCE_MIN)
            // Creating a channel that already exists with these values changes nothing, so doing
            // this on every start is harmless.
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
            startForeground(1, Notification.Builder(this, channel.id).setSmallIcon(R.mipmap.ic_launcher).build())
        }
        val rawMessage = intent?.getStringExtra(LiveplugReceiver.EXTRA_MESSAGE)
        // Blank when absent, which makes sendAck skip the acknowledgement.
        val senderPackage = intent?.getStringExtra(LiveplugReceiver.EXTRA_SENDER_PACKAGE).orEmpty()

        if (rawMessage.isNullOrBlank()) {
            ErrorBroadcaster.send(this, "E_PAYLOAD", "message_missing", mapOf("sender" to senderPackage))
            // stopSelf(startId) stops the service only if no later start has arrived since this
            // one.
            stopSelf(startId)
            return START_NOT_STICKY
        }

        val message = SdkMessageParser.parse(rawMessage).getOrElse {
            ErrorBroadcaster.send(this, "E_JSON", "payload_invalid", mapOf("sender" to senderPackage))
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // Every message that reaches this point is acknowledged as successful with no error text.
        sendAck(
            targetPackage = senderPackage,
            messageId = message.resolvedMessageId(),
            sessionId = message.sessionId,
            success = true,
            error = null
        )
        Log.i("RelayService", "processed")
        stopSelf(startId)
        return START_NOT_STICKY
    }

    private fun sendAck(targetPackage: String, messageId: String?, sessionId: String?, success: Boolean, error: String?) {
        // Without a sender package there is nobody to address, so no ACK is sent.
        if (targetPackage.isBlank()) return
        val intent = Intent("com.ellevik.sdk.ACK").apply {
            // Setting the package limits delivery to the sender's own receivers.
            setPackage(targetPackage)
            putExtra("messageId", messageId)
            putExtra("sessionId", sessionId)
            putExtra("status", if (success) "OK" else "ERROR")
            if (!error.isNullOrBlank()) putExtra("error", error)
            putExtra("timestamp", System.currentTimeMillis())
            putExtra("hostPackage", packageName)
        }
        sendBroadcast(intent)
    }
}
