/*
 * Models an app listing as an immutable record with a nested metadata record, and converts it to
 * and from string-keyed maps. fromJson reads each field with a safe cast and falls back to the
 * constructor default when a key is missing or holds the wrong type, so malformed input yields
 * defaults instead of an exception. toJson writes every field back under the same keys, with
 * metadata nested as its own map. validate checks required fields afterwards and reports problems
 * as error codes.
 */
package com.ellevik.data.model

data class LiveApp(
    val appId: String = "",
    val name: String = "",
    val description: String = "",
    val iconUrl: String = "",
    val category: String = "",
    val tags: List<String> = emptyList(),
    val rating: Double = 0.0,
    val downloadCount: Long = 0L,
    val isActive: Boolean = true,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val version: String = "",
    val packageName: String = "",
    val metadata: Metadata = Metadata()
) {
    data class Metadata(
        val minSdk: Int = 0,
        val targetSdk: Int = 0,
        val versionCode: Long = 0L,
        val permissions: List<String> = emptyList(),
        val sizeMb: Double = 0.0,
        val developer: String = "",
        val website: String = "",
        val supportEmail: String = ""
    )

    /**
     * Uses exactly the keys fromJson reads, so fromJson(app.toJson()) gives back an equal object;
     * values keep their Kotlin types (Int, Long, Double, List).
     */
    fun toJson(): Map<String, Any> {
        return mapOf(
            "appId" to appId,
            "name" to name,
            "description" to description,
            "iconUrl" to iconUrl,
            "category" to category,
            "tags" to tags,
            "rating" to rating,
            "downloadCount" to downloadCount,
            "isActive" to isActive,
            "createdAt" to createdAt,
            "updatedAt" to updatedAt,
            "version" to version,
            "packageName" to packageName,
            "metadata" to metadata.toJson()
        )
    }

    /**
     * Collects every failure instead of stopping at the first, so a default LiveApp() yields all
     * four codes; isBlank also rejects whitespace-only strings such as "  ".
     */
    fun validate(): ValidationResult {
        val errors = mutableListOf<String>()
        if (appId.isBlank()) errors.add("app_id_required")
        if (name.isBlank()) errors.add("name_required")
        if (packageName.isBlank()) errors.add("package_required")
        if (createdAt <= 0L) errors.add("created_at_required")

        return ValidationResult(errors.isEmpty(), errors)
    }

    companion object {
        fun fromJson(data: Map<String, Any?>): LiveApp {
            // A missing or non-map metadata entry gives an all-default Metadata, while a map is
            // read by its string keys.
            val metadata = (data["metadata"] as? Map<*, *>)?.toMetadata() ?: Metadata()
            // Non-string elements are silently dropped, so ["a", 3, null] becomes ["a"].
            val tags = (data["tags"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
            
            // Numeric fields accept any Number, so an Int rating 4 becomes 4.0, but a string such
            // as "4.5" falls back to 0.0; isActive defaults to true when absent.
            return LiveApp(
                appId = data["appId"] as? String ?: "",
                name = data["name"] as? String ?: "",
                description = data["description"] as? String ?: "",
                iconUrl = data["iconUrl"] as? String ?: "",
                category = data["category"] as? String ?: "",
                tags = tags,
                rating = (data["rating"] as? Number)?.toDouble() ?: 0.0,
                downloadCount = (data["downloadCount"] as? Number)?.toLong() ?: 0L,
                isActive = data["isActive"] as? Boolean ?: true,
                createdAt = (data["createdAt"] as? Number)?.toLong() ?: 0L,
                updatedAt = (data["updatedAt"] as? Number)?.toLong() ?: 0L,
                version = data["version"] as? String ?: "",
                packageName = data["packageName"] as? String ?: "",
                metadata = metadata
            )
        }
    }
}

/**
 * Writes the same keys that toMetadata reads back.
 */
private fun LiveApp.Metadata.toJson(): Map<String, Any> {
    return mapOf(
        "minSdk" to minSdk,
        "targetSdk" to targetSdk,
        "versionCode" to versionCode,
        "permissions" to permissions,
        "sizeMb" to sizeMb,
        "developer" to developer,
        "website" to website,
        "supportEmail" to supportEmail
    )
}

/**
 * toInt and toLong truncate fractional values, so a minSdk stored as 21.9 becomes 21.
 */
private fun Map<*, *>.toMetadata(): LiveApp.Metadata {
    val permissions = (this["permissions"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
    return LiveApp.Metadata(
        minSdk = (this["minSdk"] as? Number)?.toInt() ?: 0,
        targetSdk = (this["targetSdk"] as? Number)?.toInt() ?: 0,
        versionCode = (this["versionCode"] as? Number)?.toLong() ?: 0L,
        permissions = permissions,
        sizeMb = (this["sizeMb"] as? Number)?.toDouble() ?: 0.0,
        developer = this["developer"] as? String ?: "",
        website = this["website"] as? String ?: "",
        supportEmail = this["supportEmail"] as? String ?: ""
    )
}
