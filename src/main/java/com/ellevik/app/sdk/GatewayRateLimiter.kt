/*
 * Limits messages with a fixed one-second window per package and message type pair. Five
 * high-frequency types allow 60 messages per window, and every other type allows 10. For example,
 * an 11th "CHAT" call within one window returns false.
 */
package com.ellevik.app.sdk

class GatewayRateLimiter {
    data class BucketInfo(var count: Int = 0, var windowStart: Long = System.currentTimeMillis())
    private val counters = mutableMapOf<String, BucketInfo>()

    fun checkLimit(packageName: String, messageType: String): Boolean {
        val key = "$packageName:$messageType"
        val now = System.currentTimeMillis()
        val bucket = counters.getOrPut(key) { BucketInfo() }

        /**
         * A gap of exactly 1000 ms still counts as the same window.
         */
        if (now - bucket.windowStart > 1_000) {
            bucket.count = 0
            bucket.windowStart = now
        }

        val maxPerSecond = when (messageType) {
            "REALTIME_SYNC",
            "CURSOR_UPDATE",
            "PLAYER_ACTION",
            "GAME_EVENT",
            "POSITION_UPDATE" -> 60
            else -> 10
        }

        /**
         * Rejected calls do not increment the count.
         */
        if (bucket.count >= maxPerSecond) return false
        bucket.count++
        return true
    }
}
