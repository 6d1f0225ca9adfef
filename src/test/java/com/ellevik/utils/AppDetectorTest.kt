/*
 * Checks AppDetector.getInstallState against a shadow package manager holding one package at
 * version 3. An absent package is NOT_INSTALLED, catalog version 3 gives INSTALLED and catalog
 * version 4 gives UPDATE_AVAILABLE.
 */
package com.ellevik.utils

import android.content.Context
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AppDetectorTest {
    @Test
    fun installStateComparesInstalledVersionWithCatalog() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).installPackage(
            PackageInfo().apply { packageName = "com.example.game"; longVersionCode = 3 }
        )
        val detector = AppDetector(context)
        assertEquals(InstallState.NOT_INSTALLED, detector.getInstallState("com.example.absent", 1))
        assertEquals(InstallState.INSTALLED, detector.getInstallState("com.example.game", 3))
        // A catalog version above the installed one, 4 over 3, is what makes an update available.
        assertEquals(InstallState.UPDATE_AVAILABLE, detector.getInstallState("com.example.game", 4))
    }
}
