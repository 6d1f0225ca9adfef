/*
 * Handles one registration broadcast: only ACTION_REGISTER_APP is accepted, the package comes from
 * "packageName" or else "liveplug_sender", and everything is passed to LiveAppRegistrar.register.
 * goAsync keeps the broadcast alive until the registrar's onComplete calls finish.
 */
package com.ellevik.app.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Listens for registration broadcasts from LiveApps and hands them to [LiveAppRegistrar].
 */
class LiveAppRegistrationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_REGISTER_APP) return
        // A blank or missing packageName falls back to liveplug_sender, so packageName="" with
        // liveplug_sender="x" yields "x".
        val packageName = intent.getStringExtra("packageName")?.takeIf { it.isNotBlank() }
            ?: intent.getStringExtra("liveplug_sender")?.takeIf { it.isNotBlank() }
        if (packageName == null) {
            Log.w(TAG, "REGISTER_APP ignored: missing packageName/liveplug_sender")
            return
        }

        // A missing appId is passed on as an empty proposed id, and a blank appName becomes the
        // package name.
        val appId = intent.getStringExtra("appId") ?: ""
        val appName = intent.getStringExtra("appName")?.takeIf { it.isNotBlank() } ?: packageName
        Log.d(TAG, "REGISTER_APP received from $packageName (appId=$appId, appName=$appName)")

        // `goAsync()` keeps the broadcast pending until [LiveAppRegistrar]
        // reports that registration has finished.
        val pending = goAsync()
        LiveAppRegistrar.register(
            context = context.applicationContext,
            packageName = packageName,
            proposedAppId = appId,
            appName = appName,
            onComplete = { pending.finish() },
        )
    }

    companion object {
        private const val TAG = "LiveAppRegistration"
        const val ACTION_REGISTER_APP = "com.ellevik.sdk.REGISTER_APP"
    }
}
