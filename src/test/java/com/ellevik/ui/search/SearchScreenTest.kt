/*
 * Checks the partner search over three seeded user documents and two catalog apps. Online users
 * matching the query are listed, while offline ones and the signed-in user are not. A category
 * chip filters users by the apps they have, and Inviter writes a pending invitation. Last, a user
 * goes offline after his row is drawn: the row's stored click action is invoked, the offline error
 * is expected, and a retry works once he is back online.
 */
package com.ellevik.ui.search

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.ellevik.ui.AppDriver
import com.ellevik.ui.ClosesLaunched
import com.ellevik.ui.db
import com.ellevik.ui.signIn
import com.ellevik.ui.tag
import com.ellevik.ui.userDoc
import com.ellevik.ui.value
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** "Recherche" from the menu, over online users and the `liveapps` catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h1200dp")
class SearchScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val closing = ClosesLaunched()

    /** Partner rows only: suggestions are the clickable copies of the names. */
    private fun partners(name: String) = rule.onAllNodes(hasText(name) and !hasClickAction()).fetchSemanticsNodes().size

    @Test
    fun onlinePartners_filters_suggestions_inviteStates_offlineErrorThenRetry() {
        val t = tag()
        db.collection("liveapps").document("x$t").set(mapOf("name" to "JeuX$t", "category" to "CatA$t")).value()
        db.collection("liveapps").document("y$t").set(mapOf("name" to "JeuY$t", "category" to "CatB$t")).value()
        userDoc("zorro$t", "Zorro$t", online = true, apps = listOf("x$t"))
        userDoc("zelda$t", "Zelda$t", online = true, apps = listOf("y$t"))
        // Ghost shares app x with Zorro but is offline, so only the online flag keeps him out of
        // the list.
        userDoc("ghost$t", "Ghost$t", online = false, apps = listOf("x$t"))
        val me = signIn("Moi$t")
        val app = AppDriver(rule).toHome()
        app.menu("Recherche")
        app.waitFor("Nom du partenaire")
        val query = rule.onNode(hasSetTextAction())

        query.performTextReplacement(t)
        app.advance()
        // Each online partner has exactly one non-clickable row; Ghost, offline, and Moi, the
        // signed-in user, have none.
        assertEquals(listOf(1, 1, 0, 0), listOf("Zorro$t", "Zelda$t", "Ghost$t", "Moi$t").map(::partners))
        // Zorro's name appears twice in all: his partner row and its clickable suggestion.
        assertEquals(2, app.count("Zorro$t"))
        rule.onNodeWithText("JeuX$t").assertIsDisplayed()

        // A partial name gives its suggestion above the one partner left.
        query.performTextReplacement("orro$t")
        app.advance()
        assertEquals(2, app.count("Zorro$t"))
        assertEquals(0, app.count("Zelda$t"))

        // Resetting the query to t brings both partners back first, so only the CatB chip removes
        // Zorro.
        query.performTextReplacement(t)
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Tous"))).performScrollToNode(hasText("CatB$t"))
        rule.onNode(hasText("CatB$t") and hasClickAction()).performClick()
        app.advance()
        // Only Zelda has app y, the one in CatB.
        assertEquals(listOf(0, 1), listOf("Zorro$t", "Zelda$t").map(::partners))

        rule.onNodeWithText("Inviter").performClick()
        app.waitFor("En attente")
        val sent = db.collection("invitations").whereEqualTo("senderId", me).get().value().documents
        // Exactly one invitation has this user as sender: to zelda, pending.
        assertEquals(listOf("zelda$t" to "pending"), sent.map { it.getString("receiverId") to it.getString("status") })

        // Zorro goes offline while his row is still on screen: the tap fails, then works once he is back.
        rule.onNode(hasText("Tous") and hasClickAction()).performClick()
        app.advance()
        // The node is fetched while Zorro is still online, so the click action kept here belongs
        // to the row drawn at that time.
        val invite = rule.onNode(hasText("Inviter") and hasClickAction()).fetchSemanticsNode()
        userDoc("zorro$t", "Zorro$t", online = false, apps = listOf("x$t"))
        // Invoking the stored OnClick action directly sends the tap through the row fetched before
        // Zorro went offline, even if the list has changed since.
        invite.config[SemanticsActions.OnClick].action!!.invoke()
        app.waitFor("User offline")
        rule.onNodeWithText("OK").performClick()
        userDoc("zorro$t", "Zorro$t", online = true, apps = listOf("x$t"))
        app.advance()
        rule.onNode(hasText("Inviter") and hasClickAction()).performClick()
        app.waitFor("En attente")
        // Two pending labels: Zelda's earlier invitation and Zorro's new one.
        assertEquals(2, app.count("En attente"))
        assertEquals(0, app.count("User offline"))
    }
}
