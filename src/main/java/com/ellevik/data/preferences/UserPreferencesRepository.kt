/*
 * Keeps the onboarding flag and the signed-in user's uid, ID token and expiry in one Preferences
 * DataStore file. Reads come from the hasSeenOnboarding flow, which reflects each later write.
 * Writes go through suspend functions, and each one applies a single edit transaction. As a
 * @Singleton, the class opens the file once for the app, since DataStore allows only one active
 * instance per file.
 */
package com.ellevik.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Local user preferences (onboarding flag and the signed-in session), kept across restarts in a
 * Preferences DataStore file.
 */
@Singleton
class UserPreferencesRepository @Inject constructor(
    @ApplicationContext context: Context,
) {
    /**
     * The file, named by FILE_NAME, is created in the app's DataStore folder on first access.
     */
    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        produceFile = { context.preferencesDataStoreFile(FILE_NAME) },
    )

    /** False until [setHasSeenOnboarding] stores true. */
    val hasSeenOnboarding: Flow<Boolean> = dataStore.data.map { it[HAS_SEEN_ONBOARDING] ?: false }

    suspend fun setHasSeenOnboarding(value: Boolean) {
        dataStore.edit { it[HAS_SEEN_ONBOARDING] = value }
    }

    /**
     * All three keys change in one edit, so a reader never sees one session's uid paired with
     * another session's token.
     */
    suspend fun saveAuthSession(session: AuthSessionData) {
        dataStore.edit {
            it[SESSION_UID] = session.uid
            it[SESSION_ID_TOKEN] = session.idToken
            it[SESSION_EXPIRES_AT] = session.expiresAt
        }
    }

    /**
     * Removing absent keys does nothing, so clearing with no saved session leaves the file
     * unchanged.
     */
    suspend fun clearAuthSession() {
        dataStore.edit {
            it.remove(SESSION_UID)
            it.remove(SESSION_ID_TOKEN)
            it.remove(SESSION_EXPIRES_AT)
        }
    }

    /**
     * Key names are what is stored on disk, so renaming one leaves earlier values unread.
     */
    private companion object {
        const val FILE_NAME = "user_preferences"
        val HAS_SEEN_ONBOARDING = booleanPreferencesKey("has_seen_onboarding")
        val SESSION_UID = stringPreferencesKey("session_uid")
        val SESSION_ID_TOKEN = stringPreferencesKey("session_id_token")
        val SESSION_EXPIRES_AT = longPreferencesKey("session_expires_at")
    }
}
