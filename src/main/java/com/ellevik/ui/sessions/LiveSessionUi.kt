/*
 * Holds one live session's display fields: identifiers, names and image URLs.
 */
package com.ellevik.ui.sessions

data class LiveSessionUi(val id: String, val appName: String, val hostName: String, val thumbnailUrl: String, val hostAvatarUrl: String)
