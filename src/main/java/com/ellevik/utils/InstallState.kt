package com.ellevik.utils

/**
 * Install state of a catalog LiveApp on this device, as read by [AppDetector.getInstallState].
 */
enum class InstallState {
    NOT_INSTALLED,
    INSTALLED,
    UPDATE_AVAILABLE,
}
