/*
 * Declares the permission and GPS contract. status publishes the authorization state,
 * resolveStatus computes it on demand, and each composable request function returns a suspend
 * lambda that, when invoked, runs that request and yields the resulting status.
 */
package ru.galrivio.location.api

import android.app.Activity
import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.StateFlow
import ru.galrivio.location.api.model.LocationAuthorizationStatus

interface LocationPermissionManager {
    val status: StateFlow<LocationAuthorizationStatus>
    val isBackgroundGranted: Boolean
    fun resolveStatus(): LocationAuthorizationStatus
    fun permanentlyDenied(activity: Activity): StateFlow<Boolean>
    suspend fun isResolutionRequiredGPS(): Boolean
    /**
     * Call this during composition; invoke the returned lambda later from a coroutine.
     */
    @Composable
    fun requestWhenInUseAuthorization(): suspend () -> LocationAuthorizationStatus
    @Composable
    fun requestWhenInUseAuthorizationFromSettings(): suspend () -> LocationAuthorizationStatus
    @Composable
    fun requestAlwaysAuthorization(): suspend () -> LocationAuthorizationStatus
    @Composable
    fun requestEnableGPS(): suspend () -> LocationAuthorizationStatus
}
