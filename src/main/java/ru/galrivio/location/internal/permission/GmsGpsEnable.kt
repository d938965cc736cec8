/*
 * Asks Google Play Services whether the device's location settings can serve a high-accuracy
 * request, and turns the answer into a GpsEnableResult. A passing check gives AlreadyEnabled. A
 * failure the platform can fix gives ResolutionRequired with the dialog's IntentSender. Any other
 * failure becomes Unavailable, so callers only ever branch on the three result cases.
 */
package ru.galrivio.location.internal.permission

import android.content.Context

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority

import kotlinx.coroutines.tasks.await

import me.tatarka.inject.annotations.Inject

/**
 * Google Play Services GPS enable implementation.
 *
 * Checks location settings and, when they are not satisfied, returns
 * an [android.content.IntentSender] for the system dialog to enable them.
 */
@Inject
internal class GmsGpsEnable(private val context: Context) : GpsEnable {

    /**
     * Because this is a getter, a new request is built on every read. The 0 passed to the builder
     * is the update interval in milliseconds, and setAlwaysShow(true) asks for the enable dialog
     * to be offered every time.
     */
    private val settingsRequest: LocationSettingsRequest
        get() =
            LocationSettingsRequest
                .Builder()
                .addLocationRequest(
                    LocationRequest.Builder(
                        Priority.PRIORITY_HIGH_ACCURACY,
                        0,
                    ).build(),
                ).setAlwaysShow(true)
                .build()

    /**
     * ResolvableApiException is a subclass of ApiException, so its catch must come first;
     * reversed, every fixable case would become Unavailable and no dialog would be offered.
     */
    override suspend fun checkAndResolve(): GpsEnableResult {
        return try {
            // The client is fetched on each call from the injected context rather than kept in a
            // field.
            val settingsClient = LocationServices.getSettingsClient(context)
            val task = settingsClient.checkLocationSettings(settingsRequest)
            // await rethrows the task's failure, which is how unmet settings reach the catch
            // blocks below instead of returning a value.
            task.await()
            GpsEnableResult.AlreadyEnabled
        } catch (exception: ResolvableApiException) {
            // Location settings are not satisfied - return resolution request
            GpsEnableResult.ResolutionRequired(
                intentSender = exception.resolution.intentSender,
            )
        } catch (exception: ApiException) {
            // Other API error
            GpsEnableResult.Unavailable
        } catch (e: Exception) {
            // Unexpected error
            GpsEnableResult.Unavailable
        }
    }
}
