package com.ellevik

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** VIEW intents to MainActivity open the screen of an ellevik.app link and ignore other hosts. */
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
    fun sessionAndLiveshopLinksOpenTheirScreens_otherHostIgnored() {
        open("https://ellevik.app/session/s1") { rule.onNodeWithText("Session s1").assertIsDisplayed() }
        open("https://ellevik.app/liveshop?q=x") { rule.onNodeWithText("Mes Applications").assertIsDisplayed() }
        open("https://other.app/session/s1") {
            rule.onNodeWithText("ELLEVIK").assertIsDisplayed()
            rule.onNodeWithText("Session s1").assertDoesNotExist()
        }
    }
}
