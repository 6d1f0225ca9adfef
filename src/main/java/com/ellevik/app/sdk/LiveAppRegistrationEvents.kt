package com.ellevik.app.sdk

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

/**
 * Pushes LiveApp registration events to Flutter via an EventChannel EventSink.
 */
object LiveAppRegistrationEvents {

    @Volatile
    private var eventSink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    /**
     * Sends one event to Flutter on the main thread. Blank package names are ignored.
     */
    fun emit(packageName: String, appId: String, linkedToUser: Boolean) {
        if (packageName.isBlank()) return
        val payload = mapOf(
            "packageName" to packageName,
            "appId" to appId,
            "linkedToUser" to linkedToUser,
        )
        mainHandler.post {
            runCatching { eventSink?.success(payload) }
        }
    }
}
