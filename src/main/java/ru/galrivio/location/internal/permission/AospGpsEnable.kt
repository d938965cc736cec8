/*
 * Supplies the fallback GpsEnable for devices without Google or Huawei services, so callers always
 * get a result and never a dialog to launch.
 */
package ru.galrivio.location.internal.permission

import me.tatarka.inject.annotations.Inject

/**
 * AOSP GPS enable implementation.
 *
 * For devices with neither GMS nor HMS, we cannot automatically
 * enable GPS via API. The user must manually enable location in device settings.
 *
 * This class always returns [GpsEnableResult.Unavailable].
 */
@Inject
internal class AospGpsEnable : GpsEnable {

    /**
     * Nothing is queried or awaited, so this returns at once without touching device settings.
     */
    override suspend fun checkAndResolve(): GpsEnableResult {
        // Cannot programmatically enable GPS on AOSP
        // User must manually enable in device settings
        return GpsEnableResult.Unavailable
    }
}
