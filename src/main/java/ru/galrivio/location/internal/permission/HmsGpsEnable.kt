/*
 * Checks HMS Location Kit settings for a high-accuracy request and maps the outcome onto
 * GpsEnableResult, the same way the GMS version does. A passing check gives AlreadyEnabled. A
 * resolvable failure carries the IntentSender for the system dialog, and all other errors give
 * Unavailable.
 */
package ru.galrivio.location.internal.permission

import android.content.Context

import com.huawei.hms.common.ApiException
import com.huawei.hms.common.ResolvableApiException
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationServices
import com.huawei.hms.location.LocationSettingsRequest

import me.tatarka.inject.annotations.Inject

import ru.galrivio.location.internal.utils.hmsAwait

/**
 * Huawei Mobile Services GPS enable implementation.
 *
 * Checks location settings via HMS Location Kit and, when they are not
 * satisfied, returns an [android.content.IntentSender] for the system dialog.
 */
@Inject
internal class HmsGpsEnable(private val context: Context) : GpsEnable {
    /**
     * Unlike the GMS getter, this request is built once when the object is constructed and reused
     * on every check.
     */
    private val settingsRequest =
        LocationSettingsRequest
            .Builder()
            .addLocationRequest(
                LocationRequest().apply {
                    // Only the priority is set here; every other request field keeps the library's
                    // default.
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                },
            ).setAlwaysShow(true)
            .build()

    /**
     * The HMS ResolvableApiException is caught before ApiException so that a fixable state keeps
     * its IntentSender instead of falling into the generic Unavailable branch.
     */
    override suspend fun checkAndResolve(): GpsEnableResult {
        return try {
            val settingsClient = LocationServices.getSettingsClient(context)
            val task = settingsClient.checkLocationSettings(settingsRequest)
            // The catch blocks below depend on this call throwing when the settings check fails.
            task.hmsAwait()
            GpsEnableResult.AlreadyEnabled
        } catch (apiException: ResolvableApiException) {
            // Location settings are not satisfied - return resolution request
            GpsEnableResult.ResolutionRequired(
                intentSender = apiException.resolution.intentSender,
            )
        } catch (e: ApiException) {
            // Other API error
            GpsEnableResult.Unavailable
        } catch (e: Exception) {
            // Unexpected error
            GpsEnableResult.Unavailable
        }
    }
}
