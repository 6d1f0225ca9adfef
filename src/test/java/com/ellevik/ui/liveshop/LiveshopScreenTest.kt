/*
 * Drives the Liveshop tab end to end under Robolectric. It writes three catalog entries to
 * `liveapps` and puts two of their packages in the shadow package manager. It then searches,
 * filters by category, downloads one app and removes another package, counting matching texts on
 * screen after each step. The state label shown for each entry follows from the installed version
 * set against the catalog versionCode, so the seeded versions give each app its own state. The ad
 * slot is checked last by walking the classic Android views of the window rather than the Compose
 * tree.
 */
package com.ellevik.ui.liveshop

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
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
import com.ellevik.ui.appContext
import com.ellevik.ui.db
import com.ellevik.ui.installApp
import com.ellevik.ui.signIn
import com.ellevik.ui.tag
import com.ellevik.ui.value
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Liveshop tab over the `liveapps` catalog and the host's package manager. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h1200dp")
class LiveshopScreenTest {
    /**
     * Empty rule: the rule starts no activity itself, so the seeding and sign-in done first in
     * each test happen before AppDriver opens any screen.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val closing = ClosesLaunched()

    /**
     * Writes liveapps/{id} with packageName com.test.{id}, the same name that installApp,
     * removePackage and the broadcast use below; entry and installed package are matched only
     * through that derived name.
     */
    private fun catalog(id: String, name: String, category: String, versionCode: Long) {
        db.collection("liveapps").document(id)
            .set(mapOf("name" to name, "category" to category, "packageName" to "com.test.$id", "versionCode" to versionCode))
            .value()
    }

    @Test
    fun installStates_searchAndCategory_download_packageRemoved_adSlot() {
        val t = tag()
        catalog("a$t", "Alpha$t", "Jeux$t", 2)
        catalog("b$t", "Beta$t", "Jeux$t", 5)
        catalog("c$t", "Gamma$t", "Outils$t", 1)
        // Alpha is installed at 2 against catalog 2, Beta at 3 against catalog 5, and Gamma not at
        // all, which gives one app per install state.
        installApp("com.test.a$t", 2)
        installApp("com.test.b$t", 3)
        signIn("shop$t")
        val app = AppDriver(rule).toHome()
        app.tab("liveshop")
        // The search field is the only node with a set-text action; onNode fails if a second such
        // node appears.
        val search = rule.onNode(hasSetTextAction())
        // Replaces the whole query and then advances, so the filtered list has recomposed before
        // anything is counted.
        fun find(query: String) {
            search.performTextReplacement(query)
            app.advance()
        }

        // An installed app shows under "Mes Applications" and in the full list.
        find("Alpha$t")
        assertEquals(2, app.count("Alpha$t"))
        assertEquals(2, app.count("Installée"))
        find("Beta$t")
        // Installed 3 is below catalog 5, so Beta shows the update label in both places.
        assertEquals(2, app.count("Mise à jour disponible"))
        find("Gamma$t")
        assertEquals(1, app.count("Gamma$t"))
        // Gamma is not installed, so it appears only in the full list, once.
        assertEquals(1, app.count("Non installée"))

        find(t)
        // The category row is the scrollable node holding the Tous chip; scrolling to the Outils
        // chip first lets the click find it even when it starts off screen.
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Tous"))).performScrollToNode(hasText("Outils$t"))
        rule.onNode(hasText("Outils$t") and hasClickAction()).performClick()
        app.advance()
        // Only Gamma is in the Outils category, so Alpha, in Jeux, drops out.
        assertEquals(0, app.count("Alpha$t"))
        assertEquals(1, app.count("Gamma$t"))

        // The download shows its progress, then the state is read again from the package manager.
        rule.onNodeWithText("Télécharger").performClick()
        // A short 100 ms step of the compose clock checks the progress bar before the longer step
        // below.
        rule.mainClock.advanceTimeBy(100)
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertExists()
        // Version 1 equals Gamma's catalog versionCode, so once the state is read again it reads
        // as installed.
        installApp("com.test.c$t", 1)
        app.advance(4_000)
        assertEquals(0, app.count("Non installée"))
        // Gamma now counts twice: once under Mes Applications and once in the filtered full list.
        assertEquals(2, app.count("Gamma$t"))

        // Removing a package refreshes the states through the package broadcast.
        rule.onNodeWithText("Tous").performClick()
        // The package leaves the shadow manager before the broadcast is sent, so the refresh the
        // broadcast starts reads Alpha as absent.
        shadowOf(appContext.packageManager).removePackage("com.test.a$t")
        appContext.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.test.a$t")))
        find("Alpha$t")
        // Alpha now shows once, as not installed, in the full list only.
        assertEquals(1, app.count("Alpha$t"))
        assertEquals(1, app.count("Non installée"))

        assertTrue("Annonce" in textViews(app.activity.window.decorView))
    }

    /**
     * Depth-first walk that collects the text of every TextView under view; other leaf views add
     * nothing.
     */
    private fun textViews(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
