/*
 * Checks FirebaseUserRepository against FirebaseAuth and Firestore: profile reads, writes and live
 * observation, status and token updates, session logs and stats, and the invitation lifecycle.
 * newUser creates a fresh account, which Firebase signs in, and saves its profile. The account
 * created last is therefore the user that calls acting on the signed-in user apply to. Results are
 * checked by reading the Firestore documents back directly.
 */
package com.ellevik.data.repository

import com.ellevik.data.model.User
import com.ellevik.data.util.awaitResult
import com.ellevik.domain.model.SdkMessage
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.JsonObject
import java.util.UUID
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FirebaseUserRepositoryTest {
    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()
    private val repo = FirebaseUserRepository(firestore, auth)

    /** Creates a signed-in account with a saved profile; returns its uid and email. */
    private suspend fun newUser(name: String, online: Boolean = false, topApps: List<String> = emptyList()): Pair<String, String> {
        val email = "u${UUID.randomUUID()}@ellevik.test"
        val uid = auth.createUserWithEmailAndPassword(email, "secret1").awaitResult().user!!.uid
        // Only isOnline and topApps are set; the rest of the metadata keeps its defaults.
        val metadata = User.ProfileMetadata(isOnline = online, topApps = topApps)
        repo.saveUserProfile(
            User(uid = uid, email = email, displayName = name, createdAt = 1, updatedAt = 1,
                profile = User.Profile(username = name.lowercase(), socialLinks = mapOf("web" to "x"), metadata = metadata))
        ).getOrThrow()
        return uid to email
    }

    /**
     * Reads one field of a document. A dotted name reaches into nested maps.
     */
    private suspend fun field(path: String, id: String, name: String): Any? =
        firestore.collection(path).document(id).get().awaitResult().get(name)

    @Test
    fun profileStatusTokenLogAndSessionStats() = pumping {
        val (uid, _) = newUser("Bob", topApps = listOf("a", "b", "c", "d", "e"))
        val saved = repo.getUserProfile(uid).getOrThrow()!!
        assertEquals("bob", saved.profile.username)
        assertEquals(mapOf("web" to "x"), saved.profile.socialLinks)
        // A missing document is a success holding null, not a failure.
        assertNull(repo.getUserProfile("absent-${UUID.randomUUID()}").getOrThrow())

        repo.updateOnlineStatus(uid, true).getOrThrow()
        assertTrue(repo.observeUserProfile(uid).first()!!.profile.metadata.isOnline)
        // Acts on the signed-in user, the one newUser just created.
        repo.updateFcmToken("fcm-1").getOrThrow()
        assertEquals("fcm-1", field("users", uid, "preferences.metadata.fcmToken"))

        val sessionId = "s-${UUID.randomUUID()}"
        val message = SdkMessage("ACK", JsonObject().apply { addProperty("k", 1) }, 42L, sessionId, "app1")
        repo.saveSessionLog(sessionId, message).getOrThrow()
        val log = firestore.collection("sessions").document(sessionId).collection("logs").get().awaitResult().documents.single()
        // The log document stores the message's resolvedMessageId.
        assertEquals(message.resolvedMessageId(), log.getString("messageId"))

        // Two calls make totalSessions 2 and collaborationHours 2 + 1 = 3. Each app moves to the
        // front of topApps and the list is cut to five, so a,b,c,d,e becomes c,a,b,d,e and then
        // f,c,a,b,d.
        repo.incrementSessionStats("c", 2).getOrThrow()
        repo.incrementSessionStats("f", 1).getOrThrow()
        val stats = repo.getUserProfile(uid).getOrThrow()!!.profile.metadata
        assertEquals(2, stats.totalSessions)
        assertEquals(3L, stats.collaborationHours)
        assertEquals(listOf("f", "c", "a", "b", "d"), stats.topApps)
    }

    @Test
    fun invitationsAreCheckedSentObservedUpdatedAndCancelled() = pumping {
        // Three accounts. Sam is created last, so Sam is signed in and sends the invitations.
        val (receiver, receiverEmail) = newUser("Rita", online = true)
        val (offline, _) = newUser("Olaf")
        val (sender, _) = newUser("Sam")
        val appId = "app-${UUID.randomUUID()}"
        // The app document supplies the invitation's appName and appPackage.
        firestore.collection("liveapps").document(appId)
            .set(mapOf("name" to "Chess", "packageName" to "com.example.chess")).awaitResult()

        // Inviting oneself, passing a blank app id, and inviting an offline user each fail with
        // their own message.
        assertEquals("Invalid target", repo.sendInvitation(sender, appId).exceptionOrNull()?.message)
        assertEquals("Missing app", repo.sendInvitation(receiver, " ").exceptionOrNull()?.message)
        assertEquals("User offline", repo.sendInvitation(offline, appId).exceptionOrNull()?.message)

        val sent = repo.sendInvitation(receiver, appId).getOrThrow()
        assertEquals("pending", sent.status)
        // An invitation expires 300000 ms, five minutes, after it is created.
        assertEquals(300_000L, sent.expiresAt - sent.createdAt)
        assertEquals(listOf("Sam", "Rita", "Chess", "com.example.chess"),
            listOf(sent.senderName, sent.receiverName, sent.appName, sent.appPackage))
        assertTrue(sent.sessionId.isNotBlank() && sent.sessionToken.isNotBlank())
        // The outgoing list holds an equal copy, so every field reads back as sent.
        assertEquals(sent, repo.observeOutgoingInvitations().first().single { it.invitationId == sent.invitationId })

        repo.updateInvitationStatus(sent.invitationId, "accepted").getOrThrow()
        assertEquals("accepted", field("invitations", sent.invitationId, "status"))
        // After cancellation, the receiver sees status rejected even though the invitation had
        // been accepted.
        repo.cancelInvitation(sent.invitationId).getOrThrow()

        // Switching to the receiver's account is what makes this invitation appear as incoming.
        auth.signInWithEmailAndPassword(receiverEmail, "secret1").awaitResult()
        val incoming = repo.observeIncomingInvitations().first().single { it.invitationId == sent.invitationId }
        assertEquals("rejected", incoming.status)
    }
}
