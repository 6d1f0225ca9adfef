/*
 * Exercises the profile tab against the in-memory store. It seeds one outgoing pending invitation
 * and one incoming accepted one, edits the bio, picks an avatar through the activity-result path
 * of ACTION_GET_CONTENT, cancels the outgoing invitation and then starts the activity again. Each
 * change is checked in the `users` or `invitations` document read back with doc, not only on
 * screen. The second start then checks both where the app lands and that the saved bio is still
 * shown.
 */
package com.ellevik.ui.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.ellevik.data.model.Invitation
import com.ellevik.ui.AppDriver
import com.ellevik.ui.ClosesLaunched
import com.ellevik.ui.appContext
import com.ellevik.ui.db
import com.ellevik.ui.doc
import com.ellevik.ui.signIn
import com.ellevik.ui.tag
import com.ellevik.ui.value
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The profile tab of the signed-in user. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h1200dp")
class ProfileScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val closing = ClosesLaunched()

    @Test
    fun showsProfile_savesBio_uploadsResizedAvatar_cancelsOutgoingInvitation_nextStartShowsHome() {
        val t = tag()
        // signIn returns the uid, which becomes the senderId of the first invitation and the
        // receiverId of the second, tying both to this user.
        val uid = signIn("Nina$t")
        val now = System.currentTimeMillis()
        // This outgoing pending invitation is the one the Annuler button cancels further down.
        db.collection("invitations").document("out$t").set(
            Invitation(invitationId = "out$t", senderId = uid, receiverId = "x$t", receiverName = "Xavier$t",
                appName = "Jeu$t", status = "pending", createdAt = now, expiresAt = now + 300_000)
        ).value()
        db.collection("invitations").document("in$t").set(
            Invitation(invitationId = "in$t", senderId = "y$t", senderName = "Yann$t", receiverId = uid,
                appName = "Quiz$t", status = "accepted", createdAt = now, expiresAt = now + 300_000)
        ).value()
        val app = AppDriver(rule).toHome()
        app.tab("profile")

        rule.onNodeWithText("Nina$t").assertIsDisplayed()
        rule.onNodeWithText("nina$t@ellevik.test").assertIsDisplayed()
        // The incoming invitation shows as sender · app; substring matching is used because the
        // row's text holds more than that.
        app.waitFor("Yann$t · Quiz$t", substring = true)

        rule.onNode(hasSetTextAction() and hasText("Bio")).performTextReplacement("Nouvelle bio $t")
        rule.onNodeWithText("Enregistrer").performClick()
        app.advance()
        // The bio is stored under the nested field path profile.bio of users/{uid}.
        assertEquals("Nouvelle bio $t", doc("users", uid).getString("profile.bio"))

        // The picked image comes back through the activity result of the system picker.
        val picked = File(appContext.cacheDir, "pick$t.png")
        // A 1024×768 PNG in the app cache gives the picker result a real file URI to read.
        ImageIO.write(BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB), "png", picked)
        rule.onNodeWithText("Changer d'avatar").performScrollTo().performClick()
        val activity = shadowOf(app.activity)
        // The click must have started an activity for result; taking that request lets the test
        // answer it with the picked file.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Polls for up to 15 s until the upload has written profile.avatarUrl; orEmpty treats a
        // missing field as not yet written.
        rule.waitUntil(15_000) { doc("users", uid).getString("profile.avatarUrl").orEmpty().isNotEmpty() }
        val user = doc("users", uid)
        val url = user.getString("profile.avatarUrl")!!
        assertEquals(url, user.getString("photoURL"))
        // The stored URL is a file URI here, so the saved image is read back straight from disk.
        val stored = ImageIO.read(File(Uri.parse(url).path!!))
        // Scaling 1024×768 so its long side fits 512 gives 512×384, keeping the 4:3 ratio.
        assertEquals(512, maxOf(stored.width, stored.height))
        assertEquals(384, minOf(stored.width, stored.height))

        rule.onNodeWithText("Annuler").performScrollTo().performClick()
        app.advance()
        // Cancelling marks the outgoing invitation rejected rather than deleting it, and its
        // Annuler button is gone afterwards.
        assertEquals("rejected", doc("invitations", "out$t").getString("status"))
        assertTrue(rule.onAllNodesWithText("Annuler").fetchSemanticsNodes().isEmpty())

        // Saving kept the rest of users/{uid}: the next start goes to home, not to the terms.
        app.scenario.close()
        // A new AppDriver on the same rule starts a fresh activity while the same user stays
        // signed in.
        val next = AppDriver(rule)
        next.advance()
        next.waitFor("Live session")
        next.tab("profile")
        next.waitFor("Nouvelle bio $t")
    }
}
