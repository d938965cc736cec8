/*
 * Adapts the HMS fused location provider to the LocationClient contract by turning its callback
 * and task API into suspending calls and a Flow. A single provider client, built from the
 * application context, serves every request. Single fixes suspend until the first callback
 * arrives. Last-known fixes are awaited and then filtered by age. Continuous updates last exactly
 * as long as the returned Flow is collected. Every callback is registered on the main looper and
 * removed through the same provider when its request ends or is cancelled.
 */
package ru.galrivio.location.internal.client

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import com.huawei.hms.location.LocationCallback
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationResult
import com.huawei.hms.location.LocationServices
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import me.tatarka.inject.annotations.Inject
import ru.galrivio.location.api.model.LocationAuthorizationStatus
import ru.galrivio.location.api.model.LocationPriority
import ru.galrivio.location.internal.utils.hmsAwait

internal class HmsLocationClient @Inject constructor(
    applicationContext: Context,
) : LocationClient {

    /**
     * Created once per instance, and every registration and removal below goes through it, so a
     * callback must be removed from this same client.
     */
    private val provider = LocationServices.getFusedLocationProviderClient(applicationContext)

    @SuppressLint("MissingPermission")
    override suspend fun getCurrentLocation(
        priority: LocationPriority,
        permissionAccuracy: LocationAuthorizationStatus.Accuracy,
        timeout: Long,
    ): Location? = suspendCancellableCoroutine { cont ->
        val request = LocationRequest.create().apply {
            // The when mapping below is exhaustive, so every LocationPriority has an HMS value
            // here.
            setPriority(priority.toHmsPriority())
            // Limits the request to one delivery, which matches the single resume of the
            // continuation.
            setNumUpdates(1)
            // Expiration is the caller's timeout plus 2000 ms; for example, a timeout of 10000
            // gives an expiration of 12000.
            setExpirationDuration(timeout + 2000)
        }
        val callback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                // The callback unregisters itself before resuming, so the provider keeps no
                // reference to it after the result is taken.
                provider.removeLocationUpdates(this)
                // A null result, or one without a location, resumes with null, which the nullable
                // return type allows.
                cont.resume(locationResult?.lastLocation)
            }
        }
        // A failed registration resumes with the exception, so the suspended caller sees it
        // thrown.
        provider.requestLocationUpdates(request, callback, Looper.getMainLooper())
            .addOnFailureListener { cont.resumeWithException(it) }
        // If the caller's coroutine is cancelled first, the pending callback is removed so the
        // provider stops trying to deliver.
        cont.invokeOnCancellation { provider.removeLocationUpdates(callback) }
    }

    @SuppressLint("MissingPermission")
    override suspend fun getLastLocation(maxLocationAgeMinutes: Long): Location? =
        provider.lastLocation.hmsAwait()?.takeIf { LocationClient.locationIsFresh(it, maxLocationAgeMinutes) }

    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates(
        priority: LocationPriority,
        intervalMs: Long,
        distanceFilter: Float,
        permissionAccuracy: LocationAuthorizationStatus.Accuracy,
    ): Flow<Location> = callbackFlow {
        val request = LocationRequest.create().apply {
            setPriority(priority.toHmsPriority())
            setInterval(intervalMs)
            // Sets the minimum movement in metres between delivered updates; 0 means any movement
            // counts.
            setSmallestDisplacement(distanceFilter)
        }
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult?) {
                // trySend does not suspend inside the callback, and results without a location are
                // skipped.
                result?.lastLocation?.let { trySend(it) }
            }
        }
        provider.requestLocationUpdates(request, callback, Looper.getMainLooper())
            .addOnFailureListener { close(it) }
        // Keeps the producer open until collection stops, and only then unregisters the callback.
        awaitClose { provider.removeLocationUpdates(callback) }
    }

    /**
     * Because the when is exhaustive over the enum, a new priority value will not compile until it
     * is mapped here.
     */
    private fun LocationPriority.toHmsPriority(): Int = when (this) {
        LocationPriority.HIGH_ACCURACY -> LocationRequest.PRIORITY_HIGH_ACCURACY
        LocationPriority.BALANCED -> LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        LocationPriority.LOW_POWER -> LocationRequest.PRIORITY_LOW_POWER
        LocationPriority.PASSIVE -> LocationRequest.PRIORITY_NO_POWER
    }
}
