/*
 * Converts the user profile, its metadata and the preferences between their classes and
 * String-keyed maps. Profile serialization nests the metadata as its own map, and toProfile reads
 * it back through toProfileMetadata. Readers keep going on partial or badly typed maps. Each bad
 * or missing field takes a fixed default, so a stored user with absent keys still loads.
 */
package com.ellevik.data.model

// Extensions JSON pour User (data layer)

private fun User.Profile.toJson(): Map<String, Any> = mapOf(
    "username"    to username,
    "bio"         to bio,
    "avatarUrl"   to avatarUrl,
    "location"    to location,
    "website"     to website,
    "socialLinks" to socialLinks,
    "metadata"    to metadata.toJson()
)

private fun User.ProfileMetadata.toJson(): Map<String, Any> = mapOf(
    "totalSessions"      to totalSessions,
    "collaborationHours" to collaborationHours,
    "topApps"            to topApps,
    "isOnline"           to isOnline,
    "lastActiveAt"       to lastActiveAt
)

private fun User.Preferences.toJson(): Map<String, Any> = mapOf(
    "theme"                to theme,
    "notificationsEnabled" to notificationsEnabled,
    "language"             to language,
    "privacyMode"          to privacyMode,
    "installedApps"        to installedApps,   // List<String>
    "metadata"             to metadata
)

/**
 * When keys are missing, the preferences default to a dark theme, notifications on, French and
 * privacy off. installedApps keeps only the String items, so ["a", 3] becomes ["a"].
 */
internal fun Map<*, *>.toPreferences() = User.Preferences(
    theme                = this["theme"] as? String ?: "dark",
    notificationsEnabled = this["notificationsEnabled"] as? Boolean ?: true,
    language             = this["language"] as? String ?: "fr",
    privacyMode          = this["privacyMode"] as? Boolean ?: false,
    installedApps        = (this["installedApps"] as? List<*>)
        ?.filterIsInstance<String>() ?: emptyList(),
    metadata             = (this["metadata"] as? Map<String, Any>) ?: emptyMap()
)

/**
 * The metadata is parsed only if it is itself a Map. Otherwise it becomes a default
 * ProfileMetadata(). The socialLinks cast checks only that the value is a Map.
 */
internal fun Map<*, *>.toProfile(): User.Profile = User.Profile(
    username    = this["username"] as? String ?: "",
    bio         = this["bio"] as? String ?: "",
    avatarUrl   = this["avatarUrl"] as? String ?: "",
    location    = this["location"] as? String ?: "",
    website     = this["website"] as? String ?: "",
    socialLinks = (this["socialLinks"] as? Map<String, String>) ?: emptyMap(),
    metadata    = (this["metadata"] as? Map<*, *>)?.toProfileMetadata()
        ?: User.ProfileMetadata()
)

/**
 * The numbers are narrowed or widened from any Number. For example, totalSessions 3.9 becomes 3
 * through toInt, and collaborationHours is kept as a Long.
 */
private fun Map<*, *>.toProfileMetadata() = User.ProfileMetadata(
    totalSessions      = (this["totalSessions"] as? Number)?.toInt() ?: 0,
    collaborationHours = (this["collaborationHours"] as? Number)?.toLong() ?: 0L,
    topApps            = (this["topApps"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
    isOnline           = this["isOnline"] as? Boolean ?: false,
    lastActiveAt       = (this["lastActiveAt"] as? Number)?.toLong() ?: 0L
)
