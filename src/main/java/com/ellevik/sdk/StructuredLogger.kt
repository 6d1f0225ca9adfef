/*
 * Formats a message, key/value data and an optional throwable's message into one line and writes
 * it to Android's Log at the chosen level. The level helpers all delegate to log, which builds the
 * payload once and dispatches on LogLevel. The throwable is also handed to Log itself, so its
 * stack trace is printed too.
 */
package com.ellevik.sdk

import android.util.Log

object StructuredLogger {
    fun v(tag: String, message: String, data: Map<String, Any?> = emptyMap()) {
        log(LogLevel.VERBOSE, tag, message, data, throwable = null)
    }

    fun d(tag: String, message: String, data: Map<String, Any?> = emptyMap()) {
        log(LogLevel.DEBUG, tag, message, data, throwable = null)
    }

    fun i(tag: String, message: String, data: Map<String, Any?> = emptyMap()) {
        log(LogLevel.INFO, tag, message, data, throwable = null)
    }

    fun w(tag: String, message: String, data: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) {
        log(LogLevel.WARN, tag, message, data, throwable)
    }

    fun e(tag: String, message: String, data: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) {
        log(LogLevel.ERROR, tag, message, data, throwable)
    }

    fun log(
        level: LogLevel,
        tag: String,
        message: String,
        data: Map<String, Any?> = emptyMap(),
        throwable: Throwable? = null
    ) {
        val payload = buildPayload(message, data, throwable)
        when (level) {
            LogLevel.VERBOSE -> Log.v(tag, payload, throwable)
            LogLevel.DEBUG -> Log.d(tag, payload, throwable)
            LogLevel.INFO -> Log.i(tag, payload, throwable)
            LogLevel.WARN -> Log.w(tag, payload, throwable)
            LogLevel.ERROR -> Log.e(tag, payload, throwable)
        }
    }

    private fun buildPayload(message: String, data: Map<String, Any?>, throwable: Throwable?): String {
        // Entries are joined with commas and no spaces, and null values print as "null". For
        // example, mapOf("id" to 7, "ok" to null) gives "id=7,ok=null".
        val dataString = data.entries.joinToString(separator = ",") { (key, value) ->
            "$key=$value"
        }
        // Only the throwable's message is used, so a null throwable or a null message adds no
        // error part.
        val errorString = throwable?.message?.let { " error=$it" } ?: ""
        val payloadData = if (dataString.isNotBlank()) " data={$dataString}" else ""
        // With an empty map the data part is dropped. For example, message "Saved", data id=7 and
        // error "timeout" give "message=Saved data={id=7} error=timeout".
        return "message=$message$payloadData$errorString"
    }
}
