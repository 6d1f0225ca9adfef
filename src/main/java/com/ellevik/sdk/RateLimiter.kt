/*
 * Sliding-window rate limiting keyed by string, held only in memory. The timestamp lists live in a
 * 128-key LRU cache, so an evicted key or a restarted process starts with an empty window.
 */
package com.ellevik.sdk

import android.content.Context
import android.util.LruCache

object RateLimiter {
    private val buckets = LruCache<String, MutableList<Long>>(128)
    private const val DEFAULT_WINDOW_MS = 60_000L
    private const val DEFAULT_MAX_EVENTS = 60
    private val HIGH_FREQ_TYPES = setOf(
        "POSITION_UPDATE",
        "PLAYER_ACTION",
        "CURSOR_UPDATE",
        "GAME_EVENT",
        "REALTIME_SYNC"
    )

    fun allow(context: Context, key: String): Boolean {
        // Allows up to 60 events per 60 seconds for each key.
        return allow(key, DEFAULT_WINDOW_MS, DEFAULT_MAX_EVENTS)
    }

    fun allowForType(context: Context, key: String, messageType: String): Boolean {
        // The type is upper-cased first, so "position_update" gets 60 per second while unlisted
        // types get 10 per second.
        return if (HIGH_FREQ_TYPES.contains(messageType.uppercase())) {
            allow(key, 1_000L, 60)
        } else {
            allow(key, 1_000L, 10)
        }
    }

    // Sliding window: drop timestamps older than windowMs, then admit if under maxEvents.
    private fun allow(key: String, windowMs: Long, maxEvents: Int): Boolean {
        val now = System.currentTimeMillis()
        // An unseen key gets a new empty list, stored at once so later calls share it.
        val times = buckets[key] ?: mutableListOf<Long>().also { buckets.put(key, it) }
        val iterator = times.iterator()
        while (iterator.hasNext()) {
            if (now - iterator.next() > windowMs) iterator.remove()
        }
        // Rejected calls add no timestamp. With 60 stamps inside the last minute, the 61st call is
        // refused until the oldest stamp ages out.
        if (times.size >= maxEvents) return false
        times.add(now)
        return true
    }
}
