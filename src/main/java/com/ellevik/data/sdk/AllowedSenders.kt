/*
 * Decides whether a package may act as an SDK sender. Two embedded package names must be installed
 * and signed like this app, and names cached from the Firestore liveapps collection need only be
 * installed. isAllowed starts any background refresh and then answers at once from whatever set is
 * cached, so a package newly listed in Firestore is only accepted once a later refresh has
 * finished. The cached set and its refresh time are shared by the asynchronous refresh, both
 * blocking loaders and rememberPackage, and each of them replaces the whole set.
 */
package com.ellevik.data.sdk

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * SECURITY — whitelist SDK `SHIELD_SEND` senders (relay / ingress path).
 *
 * **Priority order:**
 * 1. **Static embedded list** — checked first, **no Firebase access required**
 * 2. **Runtime Firestore** — packages listed in the `liveapps` collection
 *
 * Embedded packages must be installed and signed with the same certificate as this app.
 */
object AllowedSenders {

    private const val TAG = "AllowedSenders"

    /** PRIORITY 1 — packages from the embedded list. */
    private val staticPackages: Set<String> = setOf(
        "com.ellevik.sdk",
        "com.ellevik",
    )

    /** Packages from Firestore `liveapps` (additive, optional). */
    @Volatile
    private var firestorePackages: Set<String> = emptySet()

    /** Packages trusted by [rememberPackage]; every refresh keeps them. */
    private val rememberedPackages: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /**
     * The asynchronous path stamps this when a fetch starts, not when it succeeds, so a failed
     * fetch still counts against the interval.
     */
    @Volatile
    private var lastRefresh: Long = 0L

    /**
     * 5 × 60 × 1000 = 300000 ms, or five minutes.
     */
    private const val REFRESH_INTERVAL_MS = 5 * 60 * 1000L

    // ── Entry points ─────────────────────────────────────────────────────────────

    fun isAllowed(context: Context, packageName: String): Boolean {
        // Embedded first: no FirebaseFirestore access until required.
        if (packageName in staticPackages) {
            // An embedded name is settled here alone, so a failed signature check never falls
            // through to the Firestore list.
            return verifyStaticPackage(context, packageName)
        }

        // This only starts a fetch, so this call is answered from the set cached before it.
        refreshFromFirestoreIfNeeded()
        if (packageName in firestorePackages) {
            // Listed packages are only checked for presence, with no signature comparison.
            return isPackageInstalled(context, packageName)
        }

        return false
    }

    /** Embedded packages: installed on device + signing validated with the current package. */
    private fun verifyStaticPackage(context: Context, packageName: String): Boolean {
        // A missing package gives false, because getPackageInfo turns the lookup exception into
        // null.
        getPackageInfo(context, packageName) ?: return false
        return hasSameSignature(context, packageName)
    }

    /** Firestore packages: valid when listed in Firestore and installed on the device. */
    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return getPackageInfo(context, packageName) != null
    }

    // ── Firestore sync ───────────────────────────────────────────────────────────

    private fun refreshFromFirestoreIfNeeded() {
        val now = System.currentTimeMillis()
        // A refresh is skipped only when under five minutes have passed and the cache holds
        // something. An empty cache starts a new fetch on every call, for example 60000 ms after
        // the last one.
        if (now - lastRefresh < REFRESH_INTERVAL_MS && firestorePackages.isNotEmpty()) return
        // The stamp is set before the fetch, so calls arriving while it is in flight start no
        // second fetch, provided the cache is non-empty.
        lastRefresh = now

        // If Firebase is not ready, the refresh is logged and abandoned, with lastRefresh already
        // updated.
        val firestore = runCatching { FirebaseFirestore.getInstance() }
            .onFailure { Log.w(TAG, "Firebase not ready for LiveApps refresh", it) }
            .getOrNull()
            ?: return

        firestore.collection("liveapps")
            .get()
            .addOnSuccessListener { snapshot ->
                val packages = collectPackages(snapshot.documents)
                // The set is replaced wholesale, so a package removed from liveapps drops out
                // unless it was remembered.
                firestorePackages = packages
                Log.d(TAG, "Refreshed allowed LiveApps: ${packages.size} packages")
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "Failed to refresh LiveApps", e)
            }
    }

    fun forceRefresh() {
        // Zeroing the stamp makes the interval check fail, so a fetch starts even when the cache
        // is fresh.
        lastRefresh = 0L
        refreshFromFirestoreIfNeeded()
    }

    /** Refresh Firestore `liveapps` synchronously. Returns the sorted package list in cache. */
    fun refreshAndListBlocking(timeoutSeconds: Long = 15): List<String> {
        return runCatching {
            // Tasks.await blocks the calling thread until the query ends or the timeout elapses,
            // and it throws on the main thread.
            val snapshot = Tasks.await(
                FirebaseFirestore.getInstance().collection("liveapps").get(),
                timeoutSeconds,
                TimeUnit.SECONDS
            )
            val packages = collectPackages(snapshot.documents)
            firestorePackages = packages
            // Unlike the asynchronous path, this stamps the time only after a successful load.
            lastRefresh = System.currentTimeMillis()
            Log.d(TAG, "Blocking refresh loaded ${packages.size} allowed LiveApps")
            packages.toList().sorted()
        }.onFailure { e ->
            Log.w(TAG, "Blocking whitelist refresh failed", e)
        }.getOrElse {
            // On a timeout or any other failure, the current cache is returned sorted and left
            // unchanged.
            firestorePackages.toList().sorted()
        }
    }

    /** Trust a package that just relayed a valid SDK payload. */
    fun rememberPackage(packageName: String) {
        if (packageName.isBlank()) return
        rememberedPackages += packageName
        // The name is accepted before the next reload. It also makes the cache non-empty, which
        // holds off refreshes for five minutes.
        firestorePackages = firestorePackages + packageName
        Log.d(TAG, "Remembered package for ingress/relay: $packageName")
    }

    /** Async warm-up: triggers a refresh and loads the whitelist on a background thread. */
    fun warmCache(context: Context) {
        // This starts the asynchronous fetch too, so two liveapps queries run, and whichever
        // finishes last sets the cache.
        forceRefresh()
        Thread(
            {
                runCatching {
                    val snapshot = Tasks.await(
                        FirebaseFirestore.getInstance().collection("liveapps").get(),
                        15,
                        TimeUnit.SECONDS
                    )
                    val packages = collectPackages(snapshot.documents)
                    firestorePackages = packages
                    lastRefresh = System.currentTimeMillis()
                    Log.d(TAG, "Warm cache loaded ${packages.size} allowed LiveApps")
                }.onFailure { e ->
                    Log.w(TAG, "Warm cache failed; async refresh will retry", e)
                }
            },
            "AllowedSenders-warm"
        ).start()
    }

    private fun collectPackages(documents: List<DocumentSnapshot>): Set<String> {
        // Each document contributes up to four names: three non-blank string fields plus its id if
        // that contains a dot. A document with id com.example.app and package com.example.app
        // yields one entry after toSet.
        return documents.flatMap { doc ->
            listOfNotNull(
                doc.getString("package")?.takeIf { it.isNotBlank() },
                doc.getString("packageName")?.takeIf { it.isNotBlank() },
                doc.getString("package_name")?.takeIf { it.isNotBlank() },
                doc.id.takeIf { it.contains('.') && it.isNotBlank() }
            )
        }.toSet() + rememberedPackages
    }

    // ── Signature check ──────────────────────────────────────────────────────────

    private fun hasSameSignature(context: Context, packageName: String): Boolean {
        // This app and the candidate are both looked up, and either one missing means no match.
        val mine = getPackageInfo(context, context.packageName) ?: return false
        val theirs = getPackageInfo(context, packageName) ?: return false
        val mineHash = resolveSignatureHash(mine) ?: return false
        val theirHash = resolveSignatureHash(theirs) ?: return false
        // The comparison uses the SHA-256 of the first signer only, so any further signers are
        // ignored.
        return mineHash == theirHash
    }

    private fun getPackageInfo(context: Context, packageName: String): PackageInfo? {
        return runCatching {
            // From API 28 the signing-certificates flag is used, matching the branch in
            // resolveSignatureHash.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES
                )
            }
        }.getOrNull()
    }

    private fun resolveSignatureHash(info: PackageInfo): String? {
        val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners?.toList().orEmpty()
        } else {
            @Suppress("DEPRECATION")
            info.signatures?.toList().orEmpty()
        }

        // No signer gives null, which hasSameSignature treats as a mismatch.
        val sig = sigs.firstOrNull() ?: return null
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return MessageDigest.getInstance("SHA-256")
            .digest(sig.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
