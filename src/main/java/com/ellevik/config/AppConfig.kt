package com.ellevik.config

import com.ellevik.BuildConfig

/**
 * Centralized app endpoints.
 *
 * Debug builds use staging; release builds use production.
 */
object AppConfig {
    /**
     * A getter rather than a stored value; the `ellevik.socketUrl` setting, when set, points it at
     * another gateway (a local one); otherwise BuildConfig.DEBUG decides which host is returned.
     */
    val socketUrl: String
        get() = System.getProperty("ellevik.socketUrl") ?: if (BuildConfig.DEBUG) {
            "https://staging-gateway.example"
        } else {
            "https://gateway.example"
        }
}
