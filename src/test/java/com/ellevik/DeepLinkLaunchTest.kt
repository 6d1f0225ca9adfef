package com.ellevik

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** VIEW intents to MainActivity open the screen of an ellevik.app link, with a liveshop link's query, and ignore other hosts. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DeepLinkLaunchTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun open(link: String, check: () -> Unit) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitForIdle()
            check()
        }
    }

    @Test
    fun sessionAndLiveshopLinksOpenTheirScreens_liveshopFiltered_otherHostIgnored() {
        open("https://ellevik.app/session/s1") { rule.onNodeWithText("Session s1").assertIsDisplayed() }
        val t = UUID.randomUUID().toString().take(8)
        for (name in listOf("Piano$t", "Orgue$t")) {
            FirebaseFirestore.getInstance().collection("liveapps").document(name)
                .set(mapOf("name" to name, "category" to "Musique", "packageName" to "com.test.$name"))
        }
        open("https://ellevik.app/liveshop?q=piano") {
            rule.onNodeWithText("Mes Applications").assertIsDisplayed()
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Piano$t").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Orgue$t").assertDoesNotExist()
        }
        open("https://other.app/session/s1") {
            rule.onNodeWithText("ELLEVIK").assertIsDisplayed()
            rule.onNodeWithText("Session s1").assertDoesNotExist()
        }
    }
}
