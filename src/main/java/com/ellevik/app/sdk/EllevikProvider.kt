package com.ellevik.app.sdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log

import com.google.firebase.auth.FirebaseAuth
import com.ellevik.sdk.ErrorStore

/**
 * Lightweight ContentProvider that external LiveApps can query to:
 *   • check whether the user is logged in  (is_authenticated)
 *   • retrieve the Firebase UID             (uid)
 *   • retrieve the Firebase displayName     (username)
 *   • read the SDK error log                (errors)
 *
 * LiveApps also INSERT into [REGISTER_URI] to hand off their package
 * identity (and optional display name) to [LiveAppRegistrar].
 *
 * Status URI : content://com.ellevik.app.provider/status
 * Errors URI : content://com.ellevik.app.provider/errors
 * Register URI : content://com.ellevik.app.provider/register
 */
class EllevikProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.ellevik.app.provider"
        val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY/status")
        /** `insert` here hands off `(packageName, appId, appName)` to [LiveAppRegistrar]. */
        val REGISTER_URI: Uri = Uri.parse("content://$AUTHORITY/register")
        private const val TAG = "EllevikProvider"
    }

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        return if (uri.path?.endsWith("/errors") == true) {
            val errors = ErrorStore.read(requireContext())
            val cursor = MatrixCursor(arrayOf("timestamp", "code", "message", "details"))
            for (i in 0 until errors.length()) {
                val e = errors.optJSONObject(i) ?: continue
                cursor.addRow(arrayOf<Any?>(
                    e.optLong("timestamp"),
                    e.optString("code"),
                    e.optString("message"),
                    e.optJSONObject("details")?.toString(),
                ))
            }
            cursor
        } else {
            val cursor = MatrixCursor(arrayOf("is_authenticated", "uid", "username"))
            val user = FirebaseAuth.getInstance().currentUser
            cursor.addRow(arrayOf<Any?>(
                if (user != null) 1 else 0,
                user?.uid ?: "",
                user?.displayName ?: "",
            ))
            cursor
        }
    }

    override fun getType(uri: Uri): String = "vnd.android.cursor.item/vnd.ellevik.status"

    /**
     * LiveApp registration entry point.
     *
     * The package identity is taken from [getCallingPackage]; the fields in
     * [values] are supplied by the caller.
     *
     * Returns the Uri of the registration row once registration has been started.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val path = uri.path ?: ""
        if (!path.endsWith("/register")) {
            Log.w(TAG, "insert ignored: unsupported path=$path")
            return null
        }
        val sender = callingPackage?.takeIf { it.isNotBlank() }
        if (sender == null) {
            Log.w(TAG, "register insert rejected: missing callingPackage")
            return null
        }
        val appId = values?.getAsString("appId") ?: ""
        val appName = values?.getAsString("appName")?.takeIf { it.isNotBlank() } ?: sender
        Log.d(TAG, "register via ContentProvider from $sender (appId=$appId, appName=$appName, signedIn=${FirebaseAuth.getInstance().currentUser != null})")
        LiveAppRegistrar.register(
            context = requireContext().applicationContext,
            packageName = sender,
            proposedAppId = appId,
            appName = appName,
        )
        return Uri.parse("content://$AUTHORITY/register/$sender")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
