/*
 * Answers two questions about another installed package: whether AllowedSenders lists it, and what
 * its first signing certificate hashes to under SHA-256. isAppAuthorized only delegates and logs a
 * refusal. getSignatureHash looks up package info and extracts signers, each with the branch
 * suited to the API level, then hashes the first signer.
 */
package com.ellevik.app.sdk

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log
import com.ellevik.data.sdk.AllowedSenders
import java.security.MessageDigest

class SecurityValidator(private val context: Context) {
    companion object {
        private const val TAG = "SecurityValidator"
    }

    fun isAppAuthorized(packageName: String): Boolean {
        val authorized = AllowedSenders.isAllowed(context, packageName)
        if (!authorized) {
            Log.w(TAG, "Package $packageName not in whitelist")
        }
        return authorized
    }

    fun getSignatureHash(packageName: String): String? {
        // Returns null if the package cannot be looked up (runCatching swallows the failure) or
        // has no signer. Otherwise the result is 64 lower-case hex characters, since %02x prints
        // each byte as two digits.
        val info = getPackageInfo(packageName) ?: return null
        val signatures = extractSignatures(info)
        val first = signatures.firstOrNull() ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(first.toByteArray())
        return bytes.joinToString("") { String.format("%02x", it) }
    }

    private fun getPackageInfo(packageName: String): PackageInfo? {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            }
        }.getOrNull()
    }

    @Suppress("DEPRECATION")
    private fun extractSignatures(info: PackageInfo): List<Signature> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners?.toList().orEmpty()
        } else {
            info.signatures?.toList().orEmpty()
        }
    }
}
