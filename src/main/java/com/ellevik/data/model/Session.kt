/*
 * Holds one user session with its device details, timed actions, sync status and
 * conflict-resolution record. toJson turns the nested types into nested maps keyed by property
 * name. fromJson reads the same keys back and falls back to the constructor defaults wherever a
 * key is missing or has the wrong type. validate then reports which required fields are still
 * empty.
 */
package com.ellevik.data.model

/**
 * Every field has a default, so Session() builds a blank record with zero times and "pending"
 * status, and validate rejects it.
 */
data class Session(
    val sessionId: String = "",
    val userId: String = "",
    val deviceInfo: DeviceInfo = DeviceInfo(),
    val startTime: Long = 0L,
    val endTime: Long = 0L,
    val duration: Long = 0L,
    val actions: List<SessionAction> = emptyList(),
    val syncStatus: String = "pending",
    val lastSyncAt: Long = 0L,
    val conflictResolution: ConflictResolution = ConflictResolution()
) {
    data class DeviceInfo(
        val deviceId: String = "",
        val model: String = "",
        val osVersion: String = "",
        val appVersion: String = ""
    )

    data class SessionAction(
        val timestamp: Long = 0L,
        val actionType: String = "",
        val payload: Map<String, Any> = emptyMap()
    )

    /**
     * strategy is only stored here; no shown code acts on its value.
     */
    data class ConflictResolution(
        val strategy: String = "last_write_wins",
        val resolvedAt: Long = 0L,
        val resolvedBy: String = "",
        val metadata: Map<String, Any> = emptyMap()
    )

    /**
     * Convert Session to a JSON-compatible map
     */
    fun toJson(): Map<String, Any?> {
        /**
         * Each action becomes its own map in list order, while the payload and metadata maps are
         * placed as they are.
         */
        return mapOf(
            "sessionId" to sessionId,
            "userId" to userId,
            "deviceInfo" to mapOf(
                "deviceId" to deviceInfo.deviceId,
                "model" to deviceInfo.model,
                "osVersion" to deviceInfo.osVersion,
                "appVersion" to deviceInfo.appVersion
            ),
            "startTime" to startTime,
            "endTime" to endTime,
            "duration" to duration,
            "actions" to actions.map { action ->
                mapOf(
                    "timestamp" to action.timestamp,
                    "actionType" to action.actionType,
                    "payload" to action.payload
                )
            },
            "syncStatus" to syncStatus,
            "lastSyncAt" to lastSyncAt,
            "conflictResolution" to mapOf(
                "strategy" to conflictResolution.strategy,
                "resolvedAt" to conflictResolution.resolvedAt,
                "resolvedBy" to conflictResolution.resolvedBy,
                "metadata" to conflictResolution.metadata
            )
        )
    }

    companion object {
        /**
         * Create Session from a JSON-like map
         */
        @Suppress("UNCHECKED_CAST")
        fun fromJson(data: Map<String, Any?>): Session {
            // A missing or non-map deviceInfo falls back to DeviceInfo() instead of throwing.
            val deviceInfoMap = data["deviceInfo"] as? Map<String, Any?>
            val deviceInfo = deviceInfoMap?.toDeviceInfo() ?: DeviceInfo()

            val conflictResolutionMap = data["conflictResolution"] as? Map<String, Any?>
            val conflictResolution = conflictResolutionMap?.toConflictResolution() ?: ConflictResolution()

            val actionsList = data["actions"] as? List<*>
            // Entries that are not maps, or that toSessionAction turns into null, are dropped, so
            // the result can be shorter than the input list.
            val actions = actionsList?.mapNotNull { actionData ->
                val actionMap = actionData as? Map<String, Any?>
                actionMap?.toSessionAction()
            } ?: emptyList()

            return Session(
                sessionId = data["sessionId"] as? String ?: "",
                userId = data["userId"] as? String ?: "",
                deviceInfo = deviceInfo,
                startTime = (data["startTime"] as? Number)?.toLong() ?: 0L,
                endTime = (data["endTime"] as? Number)?.toLong() ?: 0L,
                duration = (data["duration"] as? Number)?.toLong() ?: 0L,
                actions = actions,
                syncStatus = data["syncStatus"] as? String ?: "pending",
                lastSyncAt = (data["lastSyncAt"] as? Number)?.toLong() ?: 0L,
                conflictResolution = conflictResolution
            )
        }
    }

    /**
     * Validate session data
     */
    fun validate(): ValidationResult {
        // Every check runs and all failures are collected, so a default Session reports all three
        // error codes at once.
        val errors = mutableListOf<String>()

        if (sessionId.isBlank()) {
            errors.add("session_id_required")
        }

        if (userId.isBlank()) {
            errors.add("user_id_required")
        }

        // Zero or negative counts as missing; endTime and duration are not checked.
        if (startTime <= 0L) {
            errors.add("start_time_required")
        }

        return ValidationResult(
            isValid = errors.isEmpty(),
            errors = errors
        )
    }
}
