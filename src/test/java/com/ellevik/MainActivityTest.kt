package com.ellevik

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import com.ellevik.ads.AdManager
import com.ellevik.ui.awaitOnboardingSeen
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The app as launched from the manifest: start flow, onboarding, terms, sign-out, home, navigation, ads. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h900dp")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeRelaunched() {
        scenario?.close()
    }

    private fun advance(ms: Long = 2_000) {
        rule.mainClock.advanceTimeBy(ms)
        rule.waitForIdle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A new signed-in account whose users/{uid} document holds the terms flag, or does not exist yet (null). */
    private fun signIn(accepted: Boolean?): String {
        auth.createUserWithEmailAndPassword("start-${UUID.randomUUID()}@ellevik.test", "secret1")
        val uid = auth.currentUser!!.uid
        accepted?.let { db.collection("users").document(uid).set(mapOf("uid" to uid, "hasAcceptedTerms" to it)) }
        idle()
        return uid
    }

    /** Leaves onboarding through [label], its seen flag stored. */
    private fun leaveOnboarding(label: String = "Passer") {
        rule.onNodeWithText(label).performClick()
        awaitOnboardingSeen()
        advance()
    }

    /** First run of the test's app: splash, then onboarding left through "Passer". */
    private fun passOnboarding() {
        heading("Bienvenue sur Ellevik") // the splash leaves once the onboarding flag is read on the IO thread
        leaveOnboarding()
    }

    /** A new start of the app, the earlier activity closed. */
    private fun relaunch() {
        (scenario ?: rule.activityRule.scenario).close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        advance()
    }

    private fun sessionsOf(uid: String) =
        db.collection("sessions").whereEqualTo("hostId", uid).get().also { idle() }.result!!.documents

    private fun doc(collection: String, id: String) =
        db.collection(collection).document(id).get().also { idle() }.result!!

    /** Waits (the clock running) until the screen holding this non-clickable text shows. */
    private fun heading(text: String) {
        val matcher = hasText(text) and !hasClickAction()
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        advance(1_000)
        rule.onNode(matcher).assertIsDisplayed()
    }

    private fun tab(route: String) {
        rule.onNodeWithContentDescription(route).performClick()
        advance()
    }

    private fun menu(label: String) {
        rule.onNodeWithContentDescription("Quick Action").performClick()
        advance()
        rule.onNodeWithText(label).performClick()
        advance()
    }

    @Test
    fun start_splashThenOnboarding_thenLoginSignedOut_termsSignedIn_homeOnceAccepted() {
        auth.signOut()
        rule.onNodeWithText("ELLEVIK").assertIsDisplayed()
        heading("Bienvenue sur Ellevik")
        leaveOnboarding()
        heading("Connexion")

        relaunch()
        heading("Connexion")

        val uid = signIn(accepted = false)
        relaunch()
        heading("Conditions Générales")

        db.collection("users").document(uid).update("hasAcceptedTerms", true)
        idle()
        relaunch()
        heading("Live session")
    }

    @Test
    fun onboarding_swipeCardUnlocksCommencer_andNextStartSkipsOnboarding() {
        auth.signOut()
        heading("Bienvenue sur Ellevik")
        for (title in listOf("Bienvenue sur Ellevik", "Le geste maître", "LiveApps & SDK")) {
            rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(title))).performTouchInput { swipeLeft() }
            advance()
        }
        rule.onNodeWithText("Commencer").assertIsNotEnabled()
        rule.onNodeWithText("Teste le swipe vers le haut").performTouchInput {
            swipe(center, center - Offset(0f, 300f), durationMillis = 300)
        }
        advance()
        rule.onNodeWithText("Geste détecté").assertIsDisplayed()
        rule.onNodeWithText("Commencer").assertIsEnabled()
        leaveOnboarding("Commencer")
        heading("Connexion")

        relaunch()
        heading("Connexion")
        rule.onNodeWithText("Bienvenue sur Ellevik").assertDoesNotExist()
    }

    @Test
    fun terms_acceptEnabledOnlyAtEnd_writesFlagAndShowsHome() {
        val uid = signIn(accepted = null)
        passOnboarding()
        rule.onNodeWithText("J'accepte").assertIsNotEnabled()
        rule.onNode(hasScrollAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100_000f) }
        advance()
        rule.onNodeWithText("J'accepte").assertIsEnabled().performClick()
        advance()
        assertEquals(true, doc("users", uid).getBoolean("hasAcceptedTerms"))
        heading("Live session")
    }

    @Test
    fun signOut_fromMenuAndFromProfile_showsLogin() {
        signIn(accepted = true)
        passOnboarding()
        menu("Déconnexion")
        heading("Connexion")
        assertNull(auth.currentUser)

        signIn(accepted = true)
        relaunch()
        heading("Live session")
        tab("profile")
        rule.onNodeWithText("Se déconnecter").performClick()
        advance()
        heading("Connexion")
        assertNull(auth.currentUser)
    }

    @Test
    fun home_listsAndFiltersActiveSessions_createsPublicAndPrivate_swipeUpOpensMenu() {
        val tag = UUID.randomUUID().toString().take(8)
        db.collection("sessions").document().set(mapOf("active" to true, "appName" to "Quiz$tag", "hostName" to "Ana$tag"))
        db.collection("sessions").document().set(mapOf("active" to true, "appName" to "Draw$tag", "hostName" to "Bo$tag"))
        db.collection("sessions").document().set(mapOf("active" to false, "appName" to "Gone$tag", "hostName" to "Cy$tag"))
        val uid = signIn(accepted = true)
        passOnboarding()

        val field = rule.onNode(hasSetTextAction())
        field.performTextReplacement(tag)
        advance()
        rule.onNodeWithText("Quiz$tag").assertIsDisplayed()
        rule.onNodeWithText("Draw$tag").assertIsDisplayed()
        rule.onNodeWithText("Gone$tag").assertDoesNotExist()
        field.performTextReplacement("Bo$tag")
        advance()
        rule.onNodeWithText("Draw$tag").assertIsDisplayed()
        rule.onNodeWithText("Quiz$tag").assertDoesNotExist()

        val activity = scenarioActivity()
        for (choice in listOf(R.string.public_session, R.string.private_session)) {
            rule.onNodeWithText(activity.getString(R.string.add_session)).performClick()
            advance()
            rule.onNodeWithText(activity.getString(choice)).performClick()
            advance()
            closeAd()
        }
        val created = sessionsOf(uid)
        assertEquals(setOf(true, false), created.map { it.getBoolean("public") }.toSet())
        assertTrue(created.all { it.getBoolean("active") == true })
        field.performTextReplacement("User")
        advance()
        rule.onAllNodesWithText("User").onFirst().assertIsDisplayed()

        rule.onNodeWithText("Déconnexion").assertIsNotDisplayed()
        rule.onNodeWithText("Live session").performTouchInput {
            swipe(center, center - Offset(0f, 400f), durationMillis = 300)
        }
        advance()
        rule.onNodeWithText("Déconnexion").assertIsDisplayed()
    }

    @Test
    fun bottomBarAndMenu_reachEveryRoute() {
        signIn(accepted = true)
        passOnboarding()
        tab("liveshop")
        heading("Mes Applications")
        tab("profile")
        heading("Profil")
        tab("home")
        heading("Live session")
        tab("chat/{roomId}")
        heading("Session global")
        rule.onNodeWithText("Quitter").performClick()
        advance()
        heading("Live session")

        menu("My news")
        heading("My news")
        menu("Recherche")
        heading("Recherche")
        menu("Paramètres")
        heading("Profil")
        menu("Nouvelle Live")
        heading("Mes Applications")
        menu("Rejoindre une Live")
        heading("Session live")
    }

    @Test
    fun ads_nativeSlotShowsHeadline_interstitialShowsBeforeSessionIsCreated() {
        val uid = signIn(accepted = true)
        passOnboarding()
        tab("liveshop")
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Mes Applications")))
            .performTouchInput { repeat(10) { swipeUp() } }
        advance()
        val texts = textViews(scenarioActivity().window.decorView)
        assertTrue(texts.toString(), texts.size == 2 && texts[0].isNotBlank() && AdManager.NATIVE_AD_UNIT_ID in texts[1])

        tab("home")
        rule.onNodeWithText(scenarioActivity().getString(R.string.add_session)).performClick()
        advance()
        rule.onNodeWithText(scenarioActivity().getString(R.string.public_session)).performClick()
        advance()
        assertEquals(0, sessionsOf(uid).size)
        assertTrue(AdManager.INTERSTITIAL_AD_UNIT_ID in closeAd())
        assertEquals(1, sessionsOf(uid).size)
    }

    /** Closes the interstitial that the ads stand-in shows as a dialog; returns its text. */
    private fun closeAd(): String {
        val ad = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(ad.isShowing)
        val text = shadowOf(ad).message.toString()
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return text
    }

    private fun scenarioActivity(): MainActivity {
        var activity: MainActivity? = null
        (scenario ?: rule.activityRule.scenario).onActivity { activity = it }
        return activity!!
    }

    private fun textViews(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
