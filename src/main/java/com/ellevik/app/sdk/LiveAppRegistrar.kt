/*
 * Registers an app package with the backend on a background coroutine, then tells that package
 * which app id it was given. register launches the work on a shared IO scope. resolveOrRegister
 * tries the registerLiveApp callable when a Firebase user is signed in. If no user is signed in,
 * or the callable yields nothing, it falls back to looking the package up in the liveapps
 * Firestore collection. On success the package is added to AllowedSenders, sent an APP_ID_ASSIGNED
 * message and announced through LiveAppRegistrationEvents. Any failure is logged and broadcast as
 * E_REGISTER.
 */
package com.ellevik.app.sdk

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.ellevik.data.sdk.AllowedSenders
import com.ellevik.sdk.ErrorBroadcaster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

object LiveAppRegistrar {
    private const val TAG = "LiveAppRegistrar"
    /**
     * The SupervisorJob keeps one failed registration from cancelling the scope, so later register
     * calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun register(
        context: Context,
        packageName: String,
        proposedAppId: String,
        appName: String,
        onComplete: (() -> Unit)? = null
    ) {
        // A blank package name skips all work, but onComplete is still called, synchronously on
        // the caller's thread.
        if (packageName.isBlank()) {
            onComplete?.invoke()
            return
        }

        scope.launch {
            try {
                // A null result is turned into an exception so it takes the same logging and
                // broadcast path as a thrown failure.
                val result = resolveOrRegister(packageName, proposedAppId, appName)
                    ?: throw IllegalStateException(
                        "Registration failed for $packageName (sign-in required / Cloud Function unavailable / no liveapps doc)"
                    )

                // Both AllowedSenders calls run before the message is sent, and only after an app
                // id has been obtained.
                AllowedSenders.rememberPackage(packageName)
                AllowedSenders.forceRefresh()

                // The status is "registered" only when the callable reported linkedToUser as true.
                // A result from the catalog lookup always has linkedToUser false, so it is sent as
                // "resolved".
                LiveAppDataRelay.sendToLiveApp(
                    context = context,
                    targetPackage = packageName,
                    type = "APP_ID_ASSIGNED",
                    body = mapOf(
                        "appId" to result.appId,
                        "packageName" to packageName,
                        "appName" to appName,
                        "status" to if (result.linkedToUser) "registered" else "resolved"
                    )
                )

                LiveAppRegistrationEvents.emit(
                    packageName = packageName,
                    appId = result.appId,
                    linkedToUser = result.linkedToUser
                )

                Log.d(TAG, "Registered $packageName as ${result.appId} (linkedToUser=${result.linkedToUser})")
            } catch (t: Throwable) {
                Log.w(TAG, "Registration failed for $packageName", t)
                // runCatching stops an exception from the broadcast from escaping the catch block,
                // so onComplete below still runs.
                runCatching {
                    ErrorBroadcaster.send(
                        context = context,
                        code = "E_REGISTER",
                        message = "liveapp_registration_failed",
                        details = mapOf("package" to packageName, "reason" to (t.message ?: "unknown"))
                    )
                }
            }
            // Reached after both success and failure, on a Dispatchers.IO thread rather than the
            // caller's thread.
            onComplete?.invoke()
        }
    }

    /**
     * Calls the registerLiveApp Cloud Function only when the Ellevik user is signed in. Otherwise — or if the
     * callable fails — resolves an existing catalog doc by package.
     * Returns null if no such doc is found.
     */
    private suspend fun resolveOrRegister(
        packageName: String,
        proposedAppId: String,
        appName: String
    ): RegistrationResult? {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            Log.w(TAG, "Skipping registerLiveApp: Ellevik user not signed in. Resolving existing catalog only (no profile link).")
            return resolveExistingCatalogOnly(packageName)
        }

        val fromFunction = registerViaCloudFunction(packageName, proposedAppId, appName)
        if (fromFunction != null) return fromFunction

        Log.w(TAG, "Cloud Function failed for $packageName; falling back to read-only catalog (no client profile link)")
        return resolveExistingCatalogOnly(packageName)
    }

    private suspend fun registerViaCloudFunction(
        packageName: String,
        proposedAppId: String,
        appName: String
    ): RegistrationResult? {
        return try {
            val user = FirebaseAuth.getInstance().currentUser ?: return null
            // Passing true forces a fresh ID token before the call. The token itself is used here
            // only to log whether one is present.
            val token = user.getIdToken(true).await()
            Log.d(
                TAG,
                "Calling registerLiveApp with uid=${user.uid} tokenPresent=${!token.token.isNullOrBlank()}"
            )
            val payload = hashMapOf(
                "packageName" to packageName,
                "appName" to appName,
                "appId" to proposedAppId.takeIf { it.isNotBlank() }
            )
            val response = FirebaseFunctions.getInstance()
                .getHttpsCallable("registerLiveApp")
                .call(payload)
                .await()
            // The response must be a map with a non-blank appId, otherwise null is returned and
            // the caller falls back to the catalog.
            val data = response.data as? Map<*, *> ?: return null
            val appId = data["appId"]?.toString()?.takeIf { it.isNotBlank() } ?: return null
            // Only the Boolean true counts. A string "true" or a missing key gives false.
            val linkedToUser = data["linkedToUser"] == true
            if (!linkedToUser) {
                Log.w(TAG, "registerLiveApp returned linkedToUser=false for $packageName")
            }
            RegistrationResult(appId = appId, linkedToUser = linkedToUser)
        } catch (t: Throwable) {
            // Every throwable becomes null, so a callable error never reaches register and the
            // catalog fallback is tried instead.
            val code = (t as? FirebaseFunctionsException)?.code
            Log.w(TAG, "Cloud Function registerLiveApp failed (code=$code)", t)
            null
        }
    }

    private suspend fun resolveExistingCatalogOnly(packageName: String): RegistrationResult? {
        val db = FirebaseFirestore.getInstance()
        // The "package" field is checked first and "packageName" only if that finds nothing. If
        // neither matches, the result is null.
        val byPackage = findByPackageField(db, "package", packageName)
            ?: findByPackageField(db, "packageName", packageName)
            ?: return null
        return RegistrationResult(appId = byPackage, linkedToUser = false)
    }

    private suspend fun findByPackageField(
        db: FirebaseFirestore,
        field: String,
        packageName: String
    ): String? {
        // With limit(1), the first document matching the field supplies its document id as the app
        // id. An empty result gives null.
        return db.collection("liveapps")
            .whereEqualTo(field, packageName)
            .limit(1)
            .get()
            .await()
            .documents
            .firstOrNull()
            ?.id
    }

    data class RegistrationResult(
        val appId: String,
        val linkedToUser: Boolean
    )
}
