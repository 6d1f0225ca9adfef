/*
 * Provides app-wide Hilt singletons: one FirebaseApp shared by the Auth, Firestore, Realtime
 * Database and Storage providers, plus a Socket.IO socket built from shared options. Each Firebase
 * provider first asks for the instance tied to the injected app and falls back to the default
 * instance if that call throws. Offline persistence is turned on for Firestore and the Realtime
 * Database, and any exception from that step is swallowed so the instance is still returned.
 */
package com.ellevik.di

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.storage.FirebaseStorage
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import io.socket.client.IO
import io.socket.client.Socket
import javax.inject.Singleton

@Module
object AppModule {
    /**
     * A getter rather than a stored value, so the system property is read on every access and can
     * override the fixed fallback URL.
     */
    private val SOCKET_ENDPOINT get() = System.getProperty("ellevik.socketUrl") ?: "https://ellevik.example.com"
    private const val SOCKET_TIMEOUT_MS = 15_000L

    /**
     * initializeApp returns null when no default options can be loaded from resources; getInstance
     * is then tried and throws if no default app exists.
     */
    @Provides
    @Singleton
    fun provideFirebaseApp(
        @ApplicationContext context: Context,
    ): FirebaseApp = FirebaseApp.initializeApp(context) ?: FirebaseApp.getInstance()

    @Provides
    @Singleton
    fun provideFirebaseAuth(app: FirebaseApp): FirebaseAuth =
        runCatching { FirebaseAuth.getInstance(app) }
            .getOrElse { FirebaseAuth.getInstance() }

    @Provides
    @Singleton
    fun provideFirebaseFirestore(app: FirebaseApp): FirebaseFirestore {
        val firestore =
            runCatching { FirebaseFirestore.getInstance(app) }
                .getOrElse { FirebaseFirestore.getInstance() }
        runCatching {
            firestore.firestoreSettings =
                FirebaseFirestoreSettings
                    .Builder()
                    .setPersistenceEnabled(true)
                    .build()
        }
        return firestore
    }

    @Provides
    @Singleton
    fun provideFirebaseDatabase(app: FirebaseApp): FirebaseDatabase {
        val database =
            runCatching { FirebaseDatabase.getInstance(app) }
                .getOrElse { FirebaseDatabase.getInstance() }
        runCatching {
            database.setPersistenceEnabled(true)
        }
        return database
    }

    @Provides
    @Singleton
    fun provideSocketOptions(): IO.Options =
        IO.Options().apply {
            // Allows up to five reconnect attempts after a drop, and a 15 000 ms connection
            // timeout.
            reconnection = true
            reconnectionAttempts = 5
            timeout = SOCKET_TIMEOUT_MS
            // Gives this socket its own Manager instead of reusing a cached one for the same URL.
            forceNew = true
        }

    /**
     * If creation with the options throws, it retries with library defaults; both calls use the
     * same URL, so a malformed endpoint fails in both. The socket is returned unconnected.
     */
    @Provides
    @Singleton
    fun provideSocket(options: IO.Options): Socket = runCatching { IO.socket(SOCKET_ENDPOINT, options) }.getOrElse { IO.socket(SOCKET_ENDPOINT) }

    @Provides
    @Singleton
    fun provideFirebaseStorage(app: FirebaseApp): FirebaseStorage = runCatching { FirebaseStorage.getInstance(app) }.getOrElse { FirebaseStorage.getInstance() }
}
