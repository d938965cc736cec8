/*
 * Obtains the device location from the platform LocationManager, either as a one-shot fix, as the
 * best cached fix, or as a stream of updates. The one-shot and streaming paths both choose
 * providers through getProviders, which maps the requested priority and permission accuracy to
 * provider names, keeps only the enabled ones, and throws when none remain. The one-shot path
 * races the chosen providers and cancels the others once one of them answers with a location. The
 * stream registers one listener on every chosen provider and unregisters it when collection stops.
 */
package ru.galrivio.location.internal.client

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import androidx.core.location.LocationManagerCompat
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import me.tatarka.inject.annotations.Inject
import ru.galrivio.location.api.model.LocationAuthorizationStatus
import ru.galrivio.location.api.model.LocationPriority

internal class AospLocationClient @Inject constructor(
    private val applicationContext: Context,
) : LocationClient {

    private val locationManager = applicationContext.getSystemService(LocationManager::class.java)

    @SuppressLint("MissingPermission")
    override suspend fun getCurrentLocation(
        priority: LocationPriority,
        permissionAccuracy: LocationAuthorizationStatus.Accuracy,
        timeout: Long,
    ): Location? {
        val providers = getProviders(priority, permissionAccuracy)

        return suspendCancellableCoroutine { continuation ->
            val cancellationSignals = providers.map { CancellationSignal() }
            // Callbacks run on the main executor, so this counter is only ever changed on one
            // thread.
            var completedCount = 0

            try {
                providers.forEachIndexed { i, provider ->
                    LocationManagerCompat.getCurrentLocation(
                        locationManager,
                        provider,
                        cancellationSignals[i],
                        applicationContext.mainExecutor,
                    ) { location ->
                        if (!continuation.isActive) return@getCurrentLocation

                        // Null answers count too: with two providers that both return null, the
                        // second null brings the count to 2 and the caller gets null.
                        completedCount++

                        // The first provider to deliver a location wins; null only once every provider has answered
                        if (location != null) {
                            // The isActive check above drops answers that arrive after a resume,
                            // so the continuation is resumed only once; cancelling the signals
                            // stops the providers that lost the race.
                            cancellationSignals.cancelAll()
                            continuation.resume(location)
                        } else if (completedCount == providers.size) {
                            continuation.resume(null)
                        }
                    }
                }
            } catch (e: Exception) {
                // If starting any request throws, requests that already started are cancelled and
                // the exception reaches the caller.
                cancellationSignals.cancelAll()
                continuation.resumeWithException(e)
            }

            // Cancelling the caller's coroutine also cancels every pending provider request.
            continuation.invokeOnCancellation {
                cancellationSignals.cancelAll()
            }
        }
    }

    @SuppressLint("MissingPermission")
    override suspend fun getLastLocation(maxLocationAgeMinutes: Long): Location? {
        // Only enabled providers are queried; if none is enabled, the result is null.
        val providers = locationManager.getProviders(true)

        // Among the cached fixes that pass locationIsFresh, this picks the one with the smallest
        // accuracy value.
        return providers
            .mapNotNull { provider -> locationManager.getLastKnownLocation(provider) }
            .filter { location -> LocationClient.locationIsFresh(location, maxLocationAgeMinutes) }
            .minByOrNull { location -> location.accuracy }
    }

    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates(
        priority: LocationPriority,
        intervalMs: Long,
        distanceFilter: Float,
        permissionAccuracy: LocationAuthorizationStatus.Accuracy,
    ): Flow<Location> = callbackFlow {
        // If no provider is available, the exception thrown here fails the flow when it is
        // collected.
        val providers = getProviders(priority, permissionAccuracy)

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // trySend does not suspend the callback, and its result is ignored, so a location
                // that the channel cannot accept is dropped.
                trySend(location)
            }

            override fun onProviderDisabled(provider: String) {
                super.onProviderDisabled(provider)
            }
        }

        try {
            providers.forEach { provider ->
                locationManager.requestLocationUpdates(
                    provider,
                    intervalMs,
                    distanceFilter,
                    listener,
                    Looper.getMainLooper(),
                )
            }
        } catch (e: Exception) {
            // Closing with the exception still lets awaitClose run, which removes the listener
            // from any providers that were already registered.
            close(e)
        }

        // The producer stays suspended here until the collector cancels or the channel closes, and
        // one removeUpdates call unregisters the shared listener from all providers.
        awaitClose {
            locationManager.removeUpdates(listener)
        }
    }

    private fun getProviders(
        priority: LocationPriority,
        permissionAccuracy: LocationAuthorizationStatus.Accuracy,
    ) = buildList {
        when (priority) {
            LocationPriority.HIGH_ACCURACY -> {
                // getProviders(false) also lists disabled providers, so this only checks that the
                // fused provider exists; the filter below drops it if it is disabled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && LocationManager.FUSED_PROVIDER in locationManager.getProviders(false)) {
                    add(LocationManager.FUSED_PROVIDER)
                } else {
                    // With coarse accuracy only the network provider is requested.
                    if (permissionAccuracy == LocationAuthorizationStatus.Accuracy.FINE) {
                        add(LocationManager.GPS_PROVIDER)
                    }

                    @Suppress("DEPRECATION")
                    add(LocationManager.NETWORK_PROVIDER)
                }
            }

            LocationPriority.BALANCED, LocationPriority.LOW_POWER -> {
                @Suppress("DEPRECATION")
                add(LocationManager.NETWORK_PROVIDER)
            }

            LocationPriority.PASSIVE -> add(LocationManager.PASSIVE_PROVIDER)
        }
    }.filter { provider ->
        provider in locationManager.getProviders(true).toSet()
    }.takeIf {
        // For example, BALANCED with the network provider disabled leaves an empty list, and the
        // error reports all known providers and the priority.
        it.isNotEmpty()
    } ?: error(
        "No location providers: " +
                "all providers = ${locationManager.getProviders(false).toSet()}, " +
                "priority == ${priority.name}",
    )

    /**
     * Used when a provider wins, when starting a request fails, and when the caller cancels.
     */
    private fun List<CancellationSignal>.cancelAll() {
        forEach(CancellationSignal::cancel)
    }
}
