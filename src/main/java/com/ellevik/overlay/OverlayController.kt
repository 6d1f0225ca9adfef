package com.ellevik.overlay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Turns the floating handle on and off from the menu.
 */
object OverlayController {

    /**
     * Without the permission to draw over other apps, the system screen that grants it is opened
     * instead; the handle only starts on a later tap.
     */
    fun requestOverlayAndStart(context: Context) {
        if (Settings.canDrawOverlays(context)) {
            context.startService(Intent(context, OverlayHandleService::class.java))
        } else {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    fun stopOverlay(context: Context) {
        context.stopService(Intent(context, OverlayHandleService::class.java))
    }
}
