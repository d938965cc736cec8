package ru.galrivio.location.internal.permission

/**
 * Enables GPS on the device.
 *
 * For example:
 * - GMS devices can provide a system dialog to enable GPS
 * - HMS devices can provide a system dialog to enable GPS
 * - AOSP devices cannot programmatically enable GPS (user must do it manually)
 */
interface GpsEnable {
    /**
     * Checks if GPS is enabled and, if possible, provides a way to enable it.
     *
     * @return [GpsEnableResult] indicating the current state
     */
    suspend fun checkAndResolve(): GpsEnableResult
}
