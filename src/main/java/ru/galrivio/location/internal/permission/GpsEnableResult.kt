package ru.galrivio.location.internal.permission

import android.content.IntentSender

/**
 * Result of checking/enabling GPS.
 */
sealed interface GpsEnableResult {
    /**
     * GPS is already enabled.
     */
    data object AlreadyEnabled : GpsEnableResult

    /**
     * GPS is disabled and needs to be enabled by the user.
     * Contains an [IntentSender] that can be used to show a system dialog.
     */
    data class ResolutionRequired(
        val intentSender: IntentSender,
    ) : GpsEnableResult

    /**
     * Cannot programmatically enable GPS on this device.
     * The user must manually enable location in device settings.
     */
    data object Unavailable : GpsEnableResult
}
