/*
 * Checks the data models in isolation. Each model round-trips through toJson and fromJson, accepts
 * a full instance, and reports the expected validation codes, in order, for a sparse one.
 * LiveApp's reader coerces an integer rating to Double and drops tags that are not strings.
 * Invitation treats a zero expiry as never and its bound as inclusive. SdkMessage derives an id
 * from its session, timestamp, type and payload hash when it is given none.
 */
package com.ellevik.data.model

import com.ellevik.domain.model.SdkMessage
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest {

    @Test
    fun userRoundTripsAndReportsEveryValidationError() {
        val user = User(
            uid = "u1", email = "a@b.c", displayName = "Ada", photoURL = "p", isEmailVerified = true,
            createdAt = 1, updatedAt = 2, lastLoginAt = 3, subscriptionStatus = "pro",
            preferences = User.Preferences(theme = "light", installedApps = listOf("x")),
            profile = User.Profile(
                username = "ada", avatarUrl = "av", socialLinks = mapOf("web" to "w"),
                metadata = User.ProfileMetadata(4, 5, listOf("x"), true, 6),
            ),
        )
        // Equality after the round trip shows that every field, nested ones included, survives
        // toJson and fromJson.
        assertEquals(user, User.fromJson(user.toJson()))
        assertTrue(user.validate().isValid)
        // Only email is given, and it has no @. There is one error per missing or bad field, in
        // this order.
        assertEquals(
            listOf("uid_required", "email_invalid", "display_name_required", "created_at_required", "updated_at_required"),
            User.fromJson(mapOf("email" to "no-at-sign")).validate().errors,
        )
    }

    @Test
    fun sessionRoundTripsAndValidates() {
        val session = Session(
            sessionId = "s1", userId = "u1", deviceInfo = Session.DeviceInfo("d", "m", "15", "1.0"),
            startTime = 10, endTime = 20, duration = 10,
            actions = listOf(Session.SessionAction(11, "tap", mapOf("x" to 1L))),
            syncStatus = "synced", lastSyncAt = 21,
            conflictResolution = Session.ConflictResolution("server_wins", 22, "u2", mapOf("k" to "v")),
        )
        assertEquals(session, Session.fromJson(session.toJson()))
        assertTrue(session.validate().isValid)
        // actions holds a non-map item, yet no error code refers to actions.
        assertEquals(
            listOf("session_id_required", "user_id_required", "start_time_required"),
            Session.fromJson(mapOf("actions" to listOf("not-a-map"))).validate().errors,
        )
    }

    @Test
    fun liveAppRoundTripsReadsLenientlyAndValidates() {
        val app = LiveApp(
            appId = "a1", name = "Chess", category = "Jeux", tags = listOf("t"), rating = 4.5,
            downloadCount = 7, createdAt = 1, packageName = "com.example.chess",
            metadata = LiveApp.Metadata(versionCode = 3, permissions = listOf("INTERNET")),
        )
        assertEquals(app, LiveApp.fromJson(app.toJson()))
        assertTrue(app.validate().isValid)
        // rating is the Int 4, and tags mixes a string with a number.
        val lenient = LiveApp.fromJson(mapOf("appId" to "a2", "name" to "N", "packageName" to "p", "rating" to 4, "tags" to listOf("a", 1)))
        assertEquals(4.0, lenient.rating, 0.0)
        assertEquals(listOf("a"), lenient.tags)
        assertEquals(listOf("created_at_required"), lenient.validate().errors)
    }

    @Test
    fun invitationExpiryAndStatusParsing() {
        // expiresAt 0 never expires, even at Long.MAX_VALUE.
        assertFalse(Invitation(expiresAt = 0).isExpired(Long.MAX_VALUE))
        assertFalse(Invitation(expiresAt = 1000).isExpired(999))
        // An invitation is expired once now reaches expiresAt: 999 is not, 1000 is.
        assertTrue(Invitation(expiresAt = 1000).isExpired(1000))
        assertEquals(InvitationStatus.ACCEPTED, InvitationStatus.fromRaw("accepted"))
        // Parsing is case-sensitive. Unknown and null raw values fall back to PENDING.
        assertEquals(InvitationStatus.PENDING, InvitationStatus.fromRaw("ACCEPTED"))
        assertEquals(InvitationStatus.PENDING, InvitationStatus.fromRaw(null))
    }

    @Test
    fun sdkMessageValidatesAndResolvesItsId() {
        assertEquals(
            listOf("type_required", "session_id_required", "timestamp_required", "type_invalid", "payload_required"),
            SdkMessage("", JsonNull.INSTANCE, 0, "").validate().errors,
        )
        fun payload() = JsonObject().apply { addProperty("score", 3) }
        val message = SdkMessage(SdkMessage.TYPE_ACK, payload(), 42, "s1")
        assertTrue(message.validate().isValid)
        // Without a messageId, the id is sessionId_timestamp_type_payloadHash, here s1_42_ACK_
        // followed by the hash.
        assertEquals("s1_42_ACK_${payload().hashCode()}", message.resolvedMessageId())
        // A separately built but equal payload gives the same id, since Gson's JsonObject hashes
        // by content.
        assertEquals(message.resolvedMessageId(), message.copy(payload = payload()).resolvedMessageId())
        // An explicit messageId is used as it is.
        assertEquals("m-1", message.copy(messageId = "m-1").resolvedMessageId())
    }
}
