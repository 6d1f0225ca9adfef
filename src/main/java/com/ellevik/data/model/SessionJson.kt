/*
 * Converts the session's nested types (device info, actions, conflict resolution) between their
 * classes and plain String-keyed maps. The readers never throw. A missing key or a value of the
 * wrong type becomes an empty string, zero or an empty map.
 */
package com.ellevik.data.model

// Extensions JSON pour Sessions

private fun Session.DeviceInfo.toJson(): Map<String, Any> = mapOf(
    "deviceId"   to deviceId,
    "model"      to model,
    "osVersion"  to osVersion,
    "appVersion" to appVersion
)

private fun Session.SessionAction.toJson(): Map<String, Any> = mapOf(
    "timestamp"  to timestamp,
    "actionType" to actionType,
    "payload"    to payload
)

private fun Session.ConflictResolution.toJson(): Map<String, Any> = mapOf(
    "strategy"   to strategy,
    "resolvedAt" to resolvedAt,
    "resolvedBy" to resolvedBy,
    "metadata"   to metadata
)

internal fun Map<*, *>.toDeviceInfo() = Session.DeviceInfo(
    deviceId   = this["deviceId"]   as? String ?: "",
    model      = this["model"]      as? String ?: "",
    osVersion  = this["osVersion"]  as? String ?: "",
    appVersion = this["appVersion"] as? String ?: ""
)

/**
 * The timestamp accepts any Number, so an Int 1700 or a Double 1700.0 both become 1700L. The
 * payload cast only checks that the value is a Map, because generic types are erased at runtime.
 */
internal fun Map<*, *>.toSessionAction() = Session.SessionAction(
    timestamp  = (this["timestamp"] as? Number)?.toLong() ?: 0L,
    actionType = this["actionType"] as? String ?: "",
    payload    = this["payload"]    as? Map<String, Any> ?: emptyMap()
)

/**
 * A missing or non-String strategy becomes "last_write_wins", while the other String fields
 * default to empty.
 */
internal fun Map<*, *>.toConflictResolution() = Session.ConflictResolution(
    strategy   = this["strategy"]   as? String ?: "last_write_wins",
    resolvedAt = (this["resolvedAt"] as? Number)?.toLong() ?: 0L,
    resolvedBy = this["resolvedBy"] as? String ?: "",
    metadata   = this["metadata"]   as? Map<String, Any> ?: emptyMap()
)
