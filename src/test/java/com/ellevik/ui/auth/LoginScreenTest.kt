/*
 * Walks the login screen as a user would, through MainActivity. openLogin signs out, passes
 * onboarding and waits for "Connexion". One test covers field validation, the wrong-password
 * error, the reset-email message and a successful sign-in that reaches home. The other signs up a
 * new address and, once the terms screen shows, checks that users/{uid} stores that email.
 */
package com.ellevik.ui.auth

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ellevik.ui.AppDriver
import com.ellevik.ui.ClosesLaunched
import com.ellevik.ui.doc
import com.ellevik.ui.signIn
import com.ellevik.ui.tag
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The login screen reached signed out, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h900dp")
class LoginScreenTest {
    /**
     * This is an empty compose rule because AppDriver launches MainActivity itself.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * ClosesLaunched closes the scenarios AppDriver launched after each test.
     */
    @get:Rule
    val closing = ClosesLaunched()

    private val auth = FirebaseAuth.getInstance()

    private fun openLogin(): AppDriver {
        // Signing out first is required because signIn leaves the new account signed in, and the
        // app would otherwise skip the login screen.
        auth.signOut()
        return AppDriver(rule).passOnboarding().also { it.waitFor("Connexion") }
    }

    @Test
    fun fieldErrors_wrongPassword_reset_thenSignInReachesHome() {
        val t = tag()
        // Creates the account with password "motdepasse1", using the lower-cased name in the email
        // below.
        signIn("Login$t")
        val email = "login$t@ellevik.test"
        val app = openLogin()

        // Field errors appear as soon as the fields are filled. Pressing sign in then shows
        // "Champs invalides" instead of reaching home.
        app.fill("abc", "123")
        rule.onNodeWithText("Email invalide").assertIsDisplayed()
        rule.onNodeWithText("8 caractères minimum").assertIsDisplayed()
        rule.onNodeWithText("Se connecter").performClick()
        rule.onNodeWithText("Champs invalides").assertIsDisplayed()

        app.fill(email, "mauvais-mdp")
        rule.onNodeWithText("Se connecter").performClick()
        app.waitFor("Email ou mot de passe invalide")

        // The reset is sent to the address currently in the email field, which the message echoes.
        rule.onNodeWithText("Mot de passe oublié").performClick()
        app.waitFor("Email de réinitialisation envoyé à $email")

        app.fill(email, "motdepasse1")
        rule.onNodeWithText("Se connecter").performClick()
        app.waitFor("Live session")
        assertEquals(email, auth.currentUser?.email)
    }

    @Test
    fun signUp_writesUserDocument_andReachesTerms() {
        val email = "signup-${tag()}@ellevik.test"
        val app = openLogin()

        app.fill(email, "motdepasse1")
        rule.onNodeWithText("Créer un compte").performClick()
        app.waitFor("Conditions Générales")
        val uid = auth.currentUser!!.uid
        assertEquals(email, doc("users", uid).getString("email"))
    }
}
