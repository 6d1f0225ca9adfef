package com.ellevik.ui.invitations

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ellevik.config.AppConfig
import com.ellevik.data.model.Invitation
import com.ellevik.network.SocketManagerEntryPoint
import com.ellevik.ui.AppDriver
import com.ellevik.ui.ClosesLaunched
import com.ellevik.ui.appContext
import com.ellevik.ui.db
import com.ellevik.ui.doc
import com.ellevik.ui.installApp
import com.ellevik.ui.signIn
import com.ellevik.ui.tag
import com.ellevik.ui.value
import dagger.hilt.android.EntryPointAccessors
import io.socket.client.IO
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 12: the invitation overlay MainActivity shows over any screen for the signed-in receiver. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h900dp")
class InvitationOverlayTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val closing = ClosesLaunched()

    private fun invite(id: String, receiver: String, ttlMs: Long) {
        val now = System.currentTimeMillis()
        db.collection("invitations").document(id).set(
            Invitation(invitationId = id, senderId = "s$id", senderName = "Alice", receiverId = receiver,
                appId = "app$id", appPackage = "com.test.$id", appName = "Jeu$id", sessionId = "session-$id",
                sessionToken = "token-$id", status = "pending", createdAt = now, expiresAt = now + ttlMs)
        ).value()
    }

    @Test
    fun accept_joinsSocketSessionAndLaunchesLiveApp() {
        val t = tag()
        val uid = signIn("Rita$t")
        installApp("com.test.a$t", 1)
        invite("a$t", uid, 300_000)
        val sockets = EntryPointAccessors.fromApplication(appContext, SocketManagerEntryPoint::class.java).socketManager()
        sockets.connect(AppConfig.socketUrl)
        val received = CopyOnWriteArrayList<Any>()
        val listening = CoroutineScope(Dispatchers.IO).launch { sockets.onMessageReceived.collect { received += it } }
        val peer = IO.socket(AppConfig.socketUrl).connect()
        peer.emit("session:join", JSONObject(mapOf("sessionId" to "session-a$t")))
        val app = AppDriver(rule)
        app.advance()

        app.waitFor("Invitation reçue")
        rule.onNodeWithText("Alice vous invite sur Jeua$t").assertIsDisplayed()
        app.waitFor("Expire dans", substring = true)
        rule.onNodeWithText("Accepter").performClick()
        app.advance()
        assertEquals("accepted", doc("invitations", "a$t").getString("status"))
        val launched = shadowOf(app.activity).nextStartedActivity
        assertEquals("com.test.a$t", launched.component?.packageName)
        assertEquals("token-a$t", launched.getStringExtra("session_token"))
        rule.waitUntil(15_000) { app.count("Invitation reçue") == 0 }

        // The app's socket is now in the session's room: the peer's message reaches it.
        rule.waitUntil(15_000) {
            peer.emit("message", JSONObject(mapOf("sessionId" to "session-a$t", "message" to "ping")))
            Thread.sleep(50)
            received.isNotEmpty()
        }
        listening.cancel()
        peer.close()
        sockets.disconnect()
    }

    @Test
    fun decline_marksRejected_thenExpiryMarksExpired() {
        val t = tag()
        val uid = signIn("Rita$t")
        invite("d$t", uid, 300_000)
        val app = AppDriver(rule)
        app.advance()

        app.waitFor("Alice vous invite sur Jeud$t")
        rule.onNodeWithText("Refuser").performClick()
        app.advance()
        assertEquals("rejected", doc("invitations", "d$t").getString("status"))

        invite("e$t", uid, 2_000)
        app.waitFor("Alice vous invite sur Jeue$t")
        rule.waitUntil(15_000) { doc("invitations", "e$t").getString("status") == "expired" }
    }
}
