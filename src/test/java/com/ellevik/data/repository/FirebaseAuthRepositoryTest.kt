/*
 * Runs FirebaseAuthRepository against FirebaseAuth, Firestore and UserPreferencesRepository, and
 * checks side effects directly in the users document and in the raw preferences file on disk. One
 * test walks through sign-up, sign-out, sign-in, session refresh and password reset, in that
 * order, since each step depends on the state the previous one leaves. The other checks the French
 * messages that failures are mapped to. Every account uses a fresh random email, so accounts from
 * earlier runs never collide.
 */
package com.ellevik.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ellevik.data.model.User
import com.ellevik.data.preferences.UserPreferencesRepository
import com.ellevik.data.util.awaitResult
import com.ellevik.domain.util.AuthUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FirebaseAuthRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val firestore = FirebaseFirestore.getInstance()
    private val repo = FirebaseAuthRepository(
        FirebaseAuth.getInstance(), firestore, UserPreferencesRepository(context)
    )

    private fun newEmail() = "u${UUID.randomUUID()}@ellevik.test"

    /** The local session as written to disk by UserPreferencesRepository. */
    private fun storedSession(): String =
        File(context.filesDir, "datastore/user_preferences.preferences_pb")
            .takeIf { it.exists() }?.readBytes()?.toString(Charsets.ISO_8859_1).orEmpty()

    /**
     * Reads the profile document that sign-up and sign-in write, and fails if it is absent.
     */
    private suspend fun userDoc(uid: String): User =
        firestore.collection("users").document(uid).get().awaitResult().toObject(User::class.java)!!

    @Test
    fun signUpSignInRefreshResetAndSignOut() = pumping {
        val email = newEmail()
        // The email is passed padded and upper-cased. The stored email equals the original
        // lower-case one.
        val signedUp = repo.signUp("  ${email.uppercase()} ", "secret1", "Ada").getOrThrow()
        val uid = signedUp.user.uid
        val created = userDoc(uid)
        assertEquals(email, created.email)
        assertEquals("Ada", created.displayName)
        // The username is taken from the display name unchanged.
        assertEquals("Ada", created.profile.username)
        assertTrue(signedUp.idToken.isNotBlank())
        // The session file, read as ISO-8859-1 text, contains the uid after sign-up and no longer
        // contains it after sign-out.
        assertTrue(storedSession().contains(uid))
        assertTrue(AuthUtils.isUserLoggedIn(repo))

        repo.signOut().getOrThrow()
        assertFalse(storedSession().contains(uid))
        assertFalse(AuthUtils.isUserLoggedIn(repo))
        // Refreshing with no signed-in user is a success that holds null.
        assertNull(repo.refreshSession(true).getOrThrow())

        // Waits a few milliseconds so the next login time is strictly later than the one stored at
        // sign-up.
        Thread.sleep(5)
        assertEquals(uid, repo.signInWithEmail(email, "secret1").getOrThrow().user.uid)
        assertTrue(userDoc(uid).lastLoginAt > created.lastLoginAt)
        assertTrue(storedSession().contains(uid))
        assertEquals(uid, repo.refreshSession(true).getOrThrow()?.user?.uid)
        assertTrue(repo.sendPasswordReset(email).isSuccess)
    }

    @Test
    fun authFailuresAreMappedToFrenchMessages() = pumping {
        val email = newEmail()
        repo.signUp(email, "secret1").getOrThrow()
        repo.signOut().getOrThrow()
        // The failure's message, or null on success.
        fun Result<*>.message() = exceptionOrNull()?.message
        assertEquals("Email ou mot de passe invalide", repo.signInWithEmail(email, "wrong-1").message())
        // An email with no account gets the same message a disabled account would.
        assertEquals("Compte introuvable ou désactivé", repo.signInWithEmail(newEmail(), "secret1").message())
        assertEquals("Un compte existe déjà pour cet email", repo.signUp(email, "secret1").message())
        assertEquals("Mot de passe trop faible", repo.signUp(newEmail(), "123").message())
    }
}
