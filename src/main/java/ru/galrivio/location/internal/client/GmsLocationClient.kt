/*
 * Adapts the Google Play services fused location provider to coroutines. A one-shot fresh fix is
 * read by bridging a GMS task into a suspending call. The cached last fix is returned only if it
 * passes an age check. Continuous updates are exposed as a cold Flow. All three paths share the
 * one provider created at construction.
 */
package ru.galrivio.location.internal.client

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import me.tatarka.inject.annotations.Inject
import ru.galrivio.location.api.model.LocationAuthorizationStatus
import ru.galrivio.location.api.model.LocationPriority
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

@OptIn(ExperimentalCoroutinesApi::class)
@Inject
class GmsLocationClient(
    applicationContext: Context,
) : LocationClient {

    /**
     * Built once from the application context and reused by every call, so no per-request client
     * setup happens.
     */
    private val provider: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(applicationContext)

    @SuppressLint("MissingPermission")
    override suspend fun getCurrentLocation(
        priority: LocationPriority,
        permissionAccuracy: LocationAuthorizationStatus.Accuracy,
        timeout: Long,
    ): Location? {

        // Suspends until the task's success or failure listener resumes the continuation; the
        // complete and canceled listeners only log.
        return suspendCancellableCoroutine { cont ->

            Log.d("GmsLocationClient", "getCurrentLocation:")

            val cancellationSource = CancellationTokenSource()

            Log.d("GmsLocationClient", "cancellationSource:")

            val request = CurrentLocationRequest.Builder()
                .setPriority(priority.toGmsPriority())
                .setMaxUpdateAgeMillis(0L)
                .build()

            Log.d("GmsLocationClient", "request:")

            provider.getCurrentLocation(request, cancellationSource.token)
                .addOnSuccessListener {
                    Log.d("GmsLocationClient", "addOnSuccessListener: $it")
                    // The provider may deliver null when no fix could be obtained, and that null
                    // is returned to the caller unchanged.
                    cont.resume(it)
                }
                .addOnFailureListener { e ->
                    Log.d("GmsLocationClient", "addOnFailureListener: $e")
                    cont.resumeWithException(e)
                }
                .addOnCompleteListener {
                    Log.d("GmsLocationClient", "addOnCompleteListener: ")
                }
                .addOnCanceledListener {
                    Log.d("GmsLocationClient", "addOnCanceledListener: ")
                }

            // Cancelling the coroutine cancels the token, which stops the pending GMS request
            // instead of leaving it running.
            cont.invokeOnCancellation { cancellationSource.cancel() }
        }

    }

    @SuppressLint("MissingPermission")
    override suspend fun getLastLocation(maxLocationAgeMinutes: Long): Location? {
        val location = provider.lastLocation.await()
        // Returns null both when no cached fix exists and when LocationClient.locationIsFresh
        // rejects it for maxLocationAgeMinutes.
        return if (location != null && LocationClient.locationIsFresh(location, maxLocationAgeMinutes)){
            location
        } else null
    }

    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates(
        priority: LocationPriority,
        intervalMs: Long,
        distanceFilter: Float,
        permissionAccuracy: LocationAuthorizationStatus.Accuracy,
    ): Flow<Location> = callbackFlow {

        // For example, intervalMs 5000 with distanceFilter 50f asks for a fix about every five
        // seconds, delivered only after at least 50 metres of movement.
        val request = LocationRequest.Builder(priority.toGmsPriority(), intervalMs)
            .setMinUpdateDistanceMeters(distanceFilter)
            .setMaxUpdateAgeMillis(0L)
            .build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // The callback is not a coroutine, so trySend is used; it does not suspend and
                // drops the value if the channel cannot take it. A result without a location is
                // skipped.
                result.lastLocation?.let { trySend(it) }
            }
        }

        // Callbacks run on the main looper; a registration failure closes the flow with that
        // exception, so the collector receives it.
        provider.requestLocationUpdates(request, callback, Looper.getMainLooper())
            .addOnFailureListener { close(it) }

        // Keeps the producer alive until the collector cancels or the flow closes, then
        // unregisters the callback so updates stop.
        awaitClose { provider.removeLocationUpdates(callback) }
    }

    // Мапим наш LocationPriority в GMS-приоритет
    private fun LocationPriority.toGmsPriority(): Int = when (this) {
        LocationPriority.HIGH_ACCURACY -> Priority.PRIORITY_HIGH_ACCURACY
        LocationPriority.BALANCED -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
        LocationPriority.LOW_POWER -> Priority.PRIORITY_LOW_POWER
        // Passive priority triggers no fixes of its own and only receives locations that other
        // clients cause.
        LocationPriority.PASSIVE -> Priority.PRIORITY_PASSIVE
    }

}
