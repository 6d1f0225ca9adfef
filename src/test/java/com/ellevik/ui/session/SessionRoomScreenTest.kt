/*
 * Opens a session room twice. The first time is from the menu for session live, where a second
 * socket client in the test relays a chat message and a game move. The second time is from an
 * ACTION_VIEW link to /session/l{t}. Both sessions are seeded active in `sessions` beforehand.
 * After Quitter, the socket manager read through the Hilt entry point must report no connection.
 */
package com.ellevik.ui.session

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ellevik.MainActivity
import com.ellevik.config.AppConfig
import com.ellevik.network.SocketManagerEntryPoint
import com.ellevik.ui.AppDriver
import com.ellevik.ui.ClosesLaunched
import com.ellevik.ui.appContext
import com.ellevik.ui.db
import com.ellevik.ui.signIn
import com.ellevik.ui.tag
import com.ellevik.ui.value
import dagger.hilt.android.EntryPointAccessors
import io.socket.client.IO
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A session room over the socket stand-in, reached from the menu and by a link. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h900dp")
class SessionRoomScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val closing = ClosesLaunched()

    @Test
    fun roomFromMenu_showsRelayedMessageAndLastAction_quitShowsHomeAndStaysLeft_linkedRoomQuitShowsHome() {
        val t = tag()
        db.collection("sessions").document("live").set(mapOf("active" to true)).value()
        db.collection("sessions").document("l$t").set(mapOf("active" to true)).value()
        signIn("Room$t")
        // The peer connects to the same socket URL the app uses and joins live, so both clients
        // end up in one room.
        val peer = IO.socket(AppConfig.socketUrl).connect()
        peer.emit("session:join", JSONObject(mapOf("sessionId" to "live")))
        val app = AppDriver(rule).toHome()
        app.menu("Rejoindre une Live")
        app.waitFor("Connecté")

        // The peer repeats until the app's own join has reached the stand-in.
        rule.waitUntil(15_000) {
            peer.emit("message", JSONObject(mapOf("sessionId" to "live", "senderId" to "bob", "message" to "salut $t")))
            peer.emit("sdk_message", JSONObject(mapOf("sessionId" to "live", "appId" to "quiz", "move" to "e4-$t")))
            // The 50 ms pause spaces out the repeated emits while the condition is polled for up
            // to 15 s.
            Thread.sleep(50)
            // Both the relayed chat line, shown as sender : text, and the move must appear; the
            // move is matched as a substring of a longer text.
            app.count("bob : salut $t") > 0 && app.count("e4-$t", substring = true) > 0
        }
        peer.close()

        rule.onNodeWithText("Quitter").performClick()
        app.waitFor("Live session")
        // No retry of the connection runs on after leaving.
        Thread.sleep(3_000)
        // The socket manager is read through its Hilt entry point from the application context, so
        // its connectionState reflects the app's own connection.
        val sockets = EntryPointAccessors.fromApplication(appContext, SocketManagerEntryPoint::class.java).socketManager()
        assertFalse(sockets.connectionState.value)
        app.scenario.close()

        // setClass sends the link straight to MainActivity, and the path segment l{t} names the
        // second seeded session.
        val linked = AppDriver(rule, Intent(Intent.ACTION_VIEW, Uri.parse("https://ellevik.app/session/l$t")).setClass(appContext, MainActivity::class.java))
        linked.waitFor("Connecté")
        rule.onNodeWithText("Quitter").performClick()
        linked.waitFor("Live session")
    }
}
