package com.ellevik.app.sdk

import android.net.Uri

object DeepLinkHandler {
    /**
     * Map a URI to a [DeepLink]. Returns `null` for any URI we don't
     * actively know how to handle.
     */
    fun parse(uri: Uri): DeepLink? {
        val host = uri.host ?: return null
        val segments = uri.pathSegments
        return when {
            // Link on the ElleVik domain or one of its subdomains
            host == "ellevik.app" || host.endsWith(".ellevik.app") -> when {
                segments.isEmpty() -> null
                else -> when (segments.first()) {
                    "session" -> segments.getOrNull(1)?.let(DeepLink::Session)
                    "invite" -> uri.getQueryParameter("token")?.let(DeepLink::Invite)
                    "profile" -> segments.getOrNull(1)?.let(DeepLink::Profile)
                    "liveshop" -> DeepLink.Liveshop(query = uri.getQueryParameter("q"))
                    else -> null
                }
            }

            else -> null
        }
    }
}
