/*
 * Checks the invitation overlay that MainActivity shows for the signed-in account. invite writes a
 * pending Invitation whose expiry is now plus a ttl. The first test signs up a new account and
 * accepts an invitation, then checks the stored status, the launch of the installed app with its
 * session token, and a session:join reaching a Socket.IO peer in the room. It then switches
 * accounts and checks that only the new account's invitations show. The second test declines one
 * invitation and lets a short-lived one expire.
 */
package com.ellevik.ui.invitations

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.ellevik.config.AppConfig
import com.ellevik.data.model.Invitation
import com.ellevik.ui.AppDriver
import com.ellevik.ui.ClosesLaunched
import com.ellevik.ui.db
import com.ellevik.ui.doc
import com.ellevik.ui.installApp
import com.ellevik.ui.signIn
import com.ellevik.ui.tag
import com.ellevik.ui.value
import com.google.firebase.auth.FirebaseAuth
import io.socket.client.IO
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The invitation overlay MainActivity shows over any screen for the account signed in now. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h900dp")
class InvitationOverlayTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val closing = ClosesLaunched()

    /**
     * value() idles the looper until the write has landed. expiresAt is createdAt plus ttlMs.
     */
    private fun invite(id: String, receiver: String, ttlMs: Long) {
        val now = System.currentTimeMillis()
        db.collection("invitations").document(id).set(
            Invitation(invitationId = id, senderId = "s$id", senderName = "Alice", receiverId = receiver,
                appId = "app$id", appPackage = "com.test.$id", appName = "Jeu$id", sessionId = "session-$id",
                sessionToken = "token-$id", status = "pending", createdAt = now, expiresAt = now + ttlMs)
        ).value()
    }

    @Test
    fun signUpOnLogin_acceptJoinsSocketRoomAndLaunchesLiveApp_otherAccountSeesOnlyItsOwn() {
        val t = tag()
        val auth = FirebaseAuth.getInstance()
        // The second account is created first so its uid is known. Signing out afterwards makes
        // MainActivity start at login.
        signIn("Other$t")
        val other = auth.currentUser!!.uid
        auth.signOut()
        // Installs the invited app's package with a launcher activity so that accepting can launch
        // it.
        installApp("com.test.a$t", 1)
        val joins = CopyOnWriteArrayList<String>()
        // A separate socket client joins the session room first and records the userId of each
        // session:join it receives.
        val peer = IO.socket(AppConfig.socketUrl).connect()
        peer.on("session:join") { joins += (it[0] as JSONObject).getString("userId") }
        peer.emit("session:join", JSONObject(mapOf("sessionId" to "session-a$t")))

        // A new user signs up on the login screen and accepts the terms.
        val app = AppDriver(rule).passOnboarding()
        app.waitFor("Connexion")
        app.fill("rita$t@ellevik.test", "motdepasse1")
        rule.onNodeWithText("Créer un compte").performClick()
        app.waitFor("J'accepte")
        // Scrolls the terms' scrollable node by a large amount to reach its end before "J'accepte"
        // is pressed.
        rule.onNode(hasScrollAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100_000f) }
        app.advance()
        rule.onNodeWithText("J'accepte").performClick()
        app.waitFor("Live session")
        val uid = auth.currentUser!!.uid

        // A 300,000 ms ttl keeps the invitation valid for the whole test.
        invite("a$t", uid, 300_000)
        app.waitFor("Invitation reçue")
        rule.onNodeWithText("Alice vous invite sur Jeua$t").assertIsDisplayed()
        app.waitFor("Expire dans", substring = true)
        rule.onNodeWithText("Accepter").performClick()
        app.advance()
        assertEquals("accepted", doc("invitations", "a$t").getString("status"))
        // The app is started from the activity, so the launch intent is read from the activity's
        // shadow, carrying the token as "session_token".
        val launched = shadowOf(app.activity).nextStartedActivity
        assertEquals("com.test.a$t", launched.component?.packageName)
        assertEquals("token-a$t", launched.getStringExtra("session_token"))
        // The overlay disappears once the invitation is accepted.
        rule.waitUntil(15_000) { app.count("Invitation reçue") == 0 }
        // The app's join reaches the peer already in the session's room.
        rule.waitUntil(15_000) { uid in joins }
        peer.close()

        // After signing out and in as another account, only that account's invitations show.
        app.menu("Déconnexion")
        app.waitFor("Connexion")
        app.fill("other$t@ellevik.test", "motdepasse1")
        rule.onNodeWithText("Se connecter").performClick()
        app.waitFor("Live session")
        // Both invitations are written while the other account is signed in; only its own
        // invitation should appear.
        invite("o$t", other, 300_000)
        invite("b$t", uid, 300_000)
        app.waitFor("Alice vous invite sur Jeuo$t")
        // The advance gives the second invitation time to arrive, so a count of 0 shows it was
        // filtered rather than late.
        app.advance()
        assertEquals(0, app.count("Jeub$t", substring = true))
    }

    @Test
    fun decline_marksRejected_thenExpiryMarksExpired() {
        val t = tag()
        val uid = signIn("Rita$t")
        invite("d$t", uid, 300_000)
        // The account is already signed in with an invitation waiting before MainActivity
        // launches.
        val app = AppDriver(rule)
        app.advance()

        app.waitFor("Alice vous invite sur Jeud$t")
        rule.onNodeWithText("Refuser").performClick()
        app.advance()
        assertEquals("rejected", doc("invitations", "d$t").getString("status"))

        // With a 2,000 ms ttl, the stored status must turn "expired" within the 15-second wait.
        invite("e$t", uid, 2_000)
        app.waitFor("Alice vous invite sur Jeue$t")
        rule.waitUntil(15_000) { doc("invitations", "e$t").getString("status") == "expired" }
    }
}
