/*
 * Seeds one `news` document with a title and a body, signs in, opens "My news" from the home menu
 * and checks that both fields are displayed.
 */
package com.ellevik.ui.news

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.ellevik.ui.AppDriver
import com.ellevik.ui.ClosesLaunched
import com.ellevik.ui.db
import com.ellevik.ui.signIn
import com.ellevik.ui.tag
import com.ellevik.ui.value
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** "My news" from the menu lists the documents of `news`. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h900dp")
class MyNewsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val closing = ClosesLaunched()

    @Test
    fun menuMyNews_listsNewsDocuments() {
        val t = tag()
        db.collection("news").document("n-$t").set(mapOf("title" to "Titre $t", "body" to "Corps $t")).value()
        signIn("news$t")
        val app = AppDriver(rule).toHome()

        app.menu("My news")
        // Waits for the title first, so the display assertions run only once the document has
        // reached the screen.
        app.waitFor("Titre $t")
        rule.onNodeWithText("Titre $t").assertIsDisplayed()
        rule.onNodeWithText("Corps $t").assertIsDisplayed()
    }
}
