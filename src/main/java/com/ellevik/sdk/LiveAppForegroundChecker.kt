/*
 * Decides whether a package may be treated as a trusted sender. It is trusted when the given UID
 * belongs to that package, or else when one of the package's processes is currently foreground or
 * visible. Foreground results, both true and false, are cached per package for CACHE_TTL_MS in a
 * 64-entry LRU cache held by each instance. Repeated checks on the same instance within that span
 * therefore skip the ActivityManager query.
 */
package com.ellevik.sdk

import android.app.ActivityManager
import android.content.Context
import android.os.Binder
import android.os.Process
import android.util.LruCache

class LiveAppForegroundChecker(private val context: Context) {
    private data class ForegroundResult(val isForeground: Boolean, val checkedAt: Long) {
        /**
         * For example, a result checked at 1000 ms counts as fresh until just before 4000 ms.
         */
        fun isFresh(): Boolean = System.currentTimeMillis() - checkedAt < CACHE_TTL_MS
    }

    private val cache = LruCache<String, ForegroundResult>(64)

    /** [senderUid]: the binder caller, or the sender that the system names for a broadcast. */
    fun isSenderTrusted(context: Context, packageName: String, senderUid: Int = Binder.getCallingUid()): Boolean {
        // A UID match returns at once; otherwise the foreground check decides, and it ignores the
        // UID.
        if (matchesSenderUid(context, packageName, senderUid)) return true
        return isLiveAppForeground(packageName)
    }

    fun isLiveAppForeground(packageName: String): Boolean {
        cache.get(packageName)?.let { cached ->
            if (cached.isFresh()) return cached.isForeground
        }

        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = manager.runningAppProcesses.orEmpty()
        // Lower importance values mean more visible, so <= IMPORTANCE_VISIBLE admits foreground
        // and visible processes only.
        val isForeground = processes.any { process ->
            process.pkgList?.contains(packageName) == true &&
                process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
        }

        cache.put(packageName, ForegroundResult(isForeground, System.currentTimeMillis()))
        return isForeground
    }

    companion object {
        private const val CACHE_TTL_MS = 3_000L

        private fun matchesSenderUid(context: Context, packageName: String, uid: Int): Boolean {
            // INVALID_UID carries no sender identity, and this app's own UID is refused, so
            // neither can vouch for a package.
            if (uid == Process.INVALID_UID || uid == Process.myUid()) return false
            val packages = context.packageManager.getPackagesForUid(uid) ?: return false
            return packages.contains(packageName)
        }
    }
}
