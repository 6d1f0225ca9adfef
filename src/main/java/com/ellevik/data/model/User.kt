/*
 * Converts a user account and its nested preferences, profile and profile statistics to and from
 * string-keyed maps, and checks that the core account fields are filled in. toJson works downward
 * through the private toJson extensions for each nested class. fromJson reads in the other
 * direction through the public toPreferences and toProfile map extensions. On the way in, any key
 * that is missing or has the wrong type falls back to the same default as the constructor
 * parameter, so reading never throws on bad input.
 */
package com.ellevik.data.model

/**
 * Modèle de données utilisateur
 */

// ── Modèle User (compte + préférences) ─────────────────────────────────────

data class User(
    val uid: String = "",
    val email: String = "",
    val displayName: String = "",
    val photoURL: String = "",
    val phoneNumber: String = "",
    val isEmailVerified: Boolean = false,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val lastLoginAt: Long = 0,
    val subscriptionStatus: String = "free",
    val preferences: Preferences = Preferences(),
    val profile: Profile = Profile()
) {
    /**
     * Defaults are a dark theme, notifications on, French language and privacy mode off;
     * installedApps and metadata start empty.
     */
    data class Preferences(
        val theme: String = "dark",
        val notificationsEnabled: Boolean = true,
        val language: String = "fr",
        val privacyMode: Boolean = false,
        val installedApps: List<String> = emptyList(),      // Apps installées
        val metadata: Map<String, Any> = emptyMap()         // Préférences dynamiques
    )
    
    data class Profile(
        val username: String = "",
        val bio: String = "",
        val avatarUrl: String = "",                         // URL custom (distinct de photoURL)
        val location: String = "",
        val website: String = "",
        val socialLinks: Map<String, String> = emptyMap(),
        val metadata: ProfileMetadata = ProfileMetadata()
    )
    
    /**
     * Holds usage statistics stored under the profile's "metadata" key; all counters and
     * timestamps default to zero.
     */
    data class ProfileMetadata(
        val totalSessions: Int = 0,                         // Sessions collaboratives totales
        val collaborationHours: Long = 0,                   // Heures totales en collab
        val topApps: List<String> = emptyList(),            // Apps les plus utilisées
        val isOnline: Boolean = false,                      // Statut online
        val lastActiveAt: Long = 0
    )
    
    /**
     * Convertir en Map
     */
    fun toJson(): Map<String, Any> {
        /**
         * Each nested object becomes its own map, so the result is a tree of maps. Lists and the
         * preferences metadata map are put in as they are, without being copied into new maps.
         */
        return mapOf(
            "uid" to uid,
            "email" to email,
            "displayName" to displayName,
            "photoURL" to photoURL,
            "phoneNumber" to phoneNumber,
            "isEmailVerified" to isEmailVerified,
            "createdAt" to createdAt,
            "updatedAt" to updatedAt,
            "lastLoginAt" to lastLoginAt,
            "subscriptionStatus" to subscriptionStatus,
            "preferences" to preferences.toJson(),
            "profile" to profile.toJson()
        )
    }
    
    companion object {
        /**
         * Créer depuis une Map
         */
        fun fromJson(data: Map<String, Any>): User {
            // Because of generic type erasure, this cast only checks that the value is some Map. A
            // null or non-map entry gives the default Preferences().
            val preferencesMap = data["preferences"] as? Map<String, Any>
            val preferences = preferencesMap?.toPreferences() ?: Preferences()
            
            val profileMap = data["profile"] as? Map<String, Any>
            val profile = profileMap?.toProfile() ?: Profile()
            
            return User(
                uid = data["uid"] as? String ?: "",
                email = data["email"] as? String ?: "",
                displayName = data["displayName"] as? String ?: "",
                photoURL = data["photoURL"] as? String ?: "",
                phoneNumber = data["phoneNumber"] as? String ?: "",
                isEmailVerified = data["isEmailVerified"] as? Boolean ?: false,
                createdAt = (data["createdAt"] as? Number)?.toLong() ?: 0,
                updatedAt = (data["updatedAt"] as? Number)?.toLong() ?: 0,
                lastLoginAt = (data["lastLoginAt"] as? Number)?.toLong() ?: 0,
                subscriptionStatus = data["subscriptionStatus"] as? String ?: "free",
                preferences = preferences,
                profile = profile
            )
        }
    }
    
    /**
     * Validation du modèle
     */
    fun validate(): ValidationResult {
        // All failing checks are collected instead of stopping at the first one. For example, a
        // default User() yields five codes: uid_required, email_invalid, display_name_required,
        // created_at_required and updated_at_required.
        val errors = mutableListOf<String>()
        
        if (uid.isBlank()) errors.add("uid_required")
        // The only format check is that an "@" appears somewhere, so "a@" passes and "abc" fails.
        if (email.isBlank() || !email.contains("@")) errors.add("email_invalid")
        if (displayName.isBlank()) errors.add("display_name_required")
        // A value of zero counts as missing, because zero is the constructor default.
        if (createdAt <= 0) errors.add("created_at_required")
        if (updatedAt <= 0) errors.add("updated_at_required")
        
        return ValidationResult(errors.isEmpty(), errors)
    }
}

/**
 * Keys match the property names, and these are the same keys that toPreferences reads back.
 */
private fun User.Preferences.toJson(): Map<String, Any> = mapOf(
    "theme" to theme,
    "notificationsEnabled" to notificationsEnabled,
    "language" to language,
    "privacyMode" to privacyMode,
    "installedApps" to installedApps,
    "metadata" to metadata
)

private fun User.Profile.toJson(): Map<String, Any> = mapOf(
    "username" to username,
    "bio" to bio,
    "avatarUrl" to avatarUrl,
    "location" to location,
    "website" to website,
    "socialLinks" to socialLinks,
    "metadata" to metadata.toJson()
)

private fun User.ProfileMetadata.toJson(): Map<String, Any> = mapOf(
    "totalSessions" to totalSessions,
    "collaborationHours" to collaborationHours,
    "topApps" to topApps,
    "isOnline" to isOnline,
    "lastActiveAt" to lastActiveAt
)

// Helper conversions
fun Map<String, Any>.toPreferences(): User.Preferences = User.Preferences(
    theme = this["theme"] as? String ?: "dark",
    notificationsEnabled = this["notificationsEnabled"] as? Boolean ?: true,
    language = this["language"] as? String ?: "fr",
    privacyMode = this["privacyMode"] as? Boolean ?: false,
    installedApps = (this["installedApps"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
    metadata = this["metadata"] as? Map<String, Any> ?: emptyMap()
)

/**
 * Every field falls back to an empty string or an empty map. As with the other map casts, only the
 * Map type of socialLinks is checked, not the types of its values.
 */
fun Map<String, Any>.toProfile(): User.Profile = User.Profile(
    username = this["username"] as? String ?: "",
    bio = this["bio"] as? String ?: "",
    avatarUrl = this["avatarUrl"] as? String ?: "",
    location = this["location"] as? String ?: "",
    website = this["website"] as? String ?: "",
    socialLinks = (this["socialLinks"] as? Map<String, String>) ?: emptyMap(),
    metadata = (this["metadata"] as? Map<String, Any>)?.let {
        // Missing metadata gives a default ProfileMetadata(). totalSessions is converted with
        // toInt, so 3.9 becomes 3 and a Long larger than the Int range wraps around.
        User.ProfileMetadata(
            totalSessions = (it["totalSessions"] as? Number)?.toInt() ?: 0,
            collaborationHours = (it["collaborationHours"] as? Number)?.toLong() ?: 0,
            topApps = (it["topApps"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            isOnline = it["isOnline"] as? Boolean ?: false,
            lastActiveAt = (it["lastActiveAt"] as? Number)?.toLong() ?: 0
        )
    } ?: User.ProfileMetadata()
)
