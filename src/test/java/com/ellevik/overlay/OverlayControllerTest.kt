/*
 * Drives OverlayController through the overlay permission flow and the handle service under
 * Robolectric. Without the draw-over-apps permission, requestOverlayAndStart opens the system
 * grant screen for this package and starts no service. With the permission, the test creates and
 * starts the recorded service by hand and reads the handle views back from the shadow
 * WindowManager. Tapping the handle opens MainActivity, and stopOverlay followed by destroying the
 * service leaves no overlay view.
 */
package com.ellevik.overlay

import android.app.Application
import android.provider.Settings
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import com.ellevik.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The menu's "Activer / Désactiver la poignée" through OverlayController and its service. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OverlayControllerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Only views whose layout params have type TYPE_APPLICATION_OVERLAY count as handles. Any
     * other window the app adds is ignored.
     */
    private fun handles() = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
        .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    @Test
    fun withoutPermission_opensGrantScreen_withIt_handleAddedTappedAndRemoved() {
        ShadowSettings.setCanDrawOverlays(false)
        OverlayController.requestOverlayAndStart(app)
        val grant = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.action)
        assertEquals("package:${app.packageName}", grant.dataString)
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        OverlayController.requestOverlayAndStart(app)
        val started = shadowOf(app).nextStartedService
        // Robolectric records the start intent but runs no service, so the test builds the service
        // from that intent and calls onCreate, then onStartCommand.
        val service = Robolectric.buildService(OverlayHandleService::class.java, started).create().startCommand(0, 1)
        assertEquals(1, handles().size)

        handles().single().performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // stopOverlay only records a stop request for the same component that was started. The
        // handle is gone only after destroy runs the service's onDestroy.
        OverlayController.stopOverlay(app)
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
        service.destroy()
        assertTrue(handles().isEmpty())
    }
}
