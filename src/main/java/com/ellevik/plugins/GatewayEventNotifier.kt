package com.ellevik.plugins

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

/**
 * Pushes gateway command events to Flutter via an EventChannel EventSink.
 */
object GatewayEventNotifier {

    @Volatile
    private var eventSink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    /**
     * Sends `{event, data}` to Flutter on the main thread.
     */
    fun notify(event: String, data: Map<String, Any?>) {
        val payload = mapOf(
            "event" to event,
            "data" to data,
        )
        mainHandler.post {
            runCatching { eventSink?.success(payload) }
        }
    }
}
