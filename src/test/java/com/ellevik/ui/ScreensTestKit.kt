package com.ellevik.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellevik.MainActivity
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.time.Duration
import java.util.UUID
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

// Shared by the screen tests: data set up through the Firebase stand-ins, then MainActivity walked
// through as a user does.

internal val appContext: Context get() = ApplicationProvider.getApplicationContext()
internal val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

internal fun tag() = UUID.randomUUID().toString().take(8)

internal fun <T> Task<T>.value(): T {
    shadowOf(Looper.getMainLooper()).idle()
    return result
}

internal fun doc(collection: String, id: String): DocumentSnapshot = db.collection(collection).document(id).get().value()

/** users/{uid} as the app stores it, terms accepted. */
internal fun userDoc(uid: String, name: String, online: Boolean, apps: List<String> = emptyList(), extra: Map<String, Any> = emptyMap()) {
    db.collection("users").document(uid).set(
        mapOf(
            "uid" to uid,
            "email" to "${name.lowercase()}@ellevik.test",
            "displayName" to name,
            "hasAcceptedTerms" to true,
            "preferences" to mapOf("installedApps" to apps),
            "profile" to mapOf(
                "username" to name,
                "metadata" to mapOf("isOnline" to online, "lastActiveAt" to System.currentTimeMillis())
            )
        ) + extra
    ).value()
}

/** A new account, signed in, with its users/{uid} document; returns the uid. */
internal fun signIn(name: String, extra: Map<String, Any> = emptyMap()): String {
    val auth = FirebaseAuth.getInstance()
    auth.createUserWithEmailAndPassword("${name.lowercase()}@ellevik.test", "motdepasse1").value()
    val uid = auth.currentUser!!.uid
    userDoc(uid, name, online = true, extra = extra)
    return uid
}

/**
 * Lets the onboarding's seen flag reach its DataStore file (written on the IO thread) before the
 * screen's view model is cleared.
 */
internal fun awaitOnboardingSeen() {
    val store = File(appContext.filesDir, "datastore")
    for (attempt in 1..100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (store.list().orEmpty().isNotEmpty()) break
        Thread.sleep(50)
    }
}

/** A package in the host's package manager, with a launcher activity. */
internal fun installApp(packageName: String, versionCode: Long) {
    val pm = shadowOf(appContext.packageManager)
    pm.installPackage(PackageInfo().apply {
        this.packageName = packageName
        longVersionCode = versionCode
        applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
    })
    val launcher = ComponentName(packageName, "$packageName.Main")
    pm.addActivityIfNotPresent(launcher)
    pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Closes what AppDriver launched, so no activity of one test runs on into the next. */
class ClosesLaunched : ExternalResource() {
    override fun after() {
        launched.forEach { it.close() }
        launched.clear()
    }

    companion object {
        val launched = mutableListOf<ActivityScenario<MainActivity>>()
    }
}

/** MainActivity launched from the manifest once the test's data is in place. */
internal class AppDriver(private val rule: ComposeTestRule, intent: Intent? = null) {
    val scenario: ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { ClosesLaunched.launched += it }

    val activity: MainActivity
        get() {
            var current: MainActivity? = null
            scenario.onActivity { current = it }
            return current!!
        }

    /** Moves both the Compose clock and the main looper's clock (view-model delays). */
    fun advance(ms: Long = 2_000) {
        rule.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Nodes showing [text], the text fields left out. */
    fun count(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring) and !hasSetTextAction()).fetchSemanticsNodes().size

    /** Splash (left once the onboarding flag is read on the IO thread), onboarding left through "Passer", its seen flag stored. */
    fun passOnboarding(): AppDriver {
        advance()
        waitFor("Passer")
        rule.onNodeWithText("Passer").performClick()
        awaitOnboardingSeen()
        advance()
        return this
    }

    fun toHome(): AppDriver {
        passOnboarding()
        waitFor("Live session")
        return this
    }

    /** Fills the login screen's fields. */
    fun fill(email: String, password: String) {
        rule.onNode(hasSetTextAction() and hasText("Email")).performTextReplacement(email)
        rule.onNode(hasSetTextAction() and hasText("Mot de passe")).performTextReplacement(password)
    }

    fun tab(route: String) {
        rule.onNodeWithContentDescription(route).performClick()
        advance()
    }

    fun menu(label: String) {
        rule.onNodeWithContentDescription("Quick Action").performClick()
        advance()
        rule.onNodeWithText(label).performClick()
        advance()
    }
}
