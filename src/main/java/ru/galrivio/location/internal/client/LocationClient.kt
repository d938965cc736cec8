/*
 * Defines the operations that each provider-specific client supplies: a one-shot fix, an
 * age-limited last fix and a cancellable update stream. It also holds a shared freshness check
 * that implementations use to filter last-known locations.
 */
package ru.galrivio.location.internal.client

import android.location.Location
import android.os.SystemClock
import kotlinx.coroutines.flow.Flow
import ru.galrivio.location.api.model.LocationAuthorizationStatus
import ru.galrivio.location.api.model.LocationPriority
import java.util.concurrent.TimeUnit

/**
 * Location client abstraction over the GMS, HMS and AOSP providers.
 *
 * Instances are created by [LocationClientFactory].
 */
internal interface LocationClient {

    /**
     * Requests a single current location fix, or returns `null` if none is delivered.
     */
    suspend fun getCurrentLocation(
        priority: LocationPriority,
        permissionAccuracy: LocationAuthorizationStatus.Accuracy,
        timeout: Long,
    ): Location?

    /**
     * Returns the last known location, but only if its age does not exceed
     * [maxLocationAgeMinutes]. Otherwise it returns `null`.
     */
    suspend fun getLastLocation(maxLocationAgeMinutes: Long): Location?

    /**
     * Subscribes to location updates. The returned Flow stops the subscription when collection
     * ends (the request is tied to its lifetime).
     */
    fun requestLocationUpdates(
        priority: LocationPriority,
        intervalMs: Long,
        distanceFilter: Float,
        permissionAccuracy: LocationAuthorizationStatus.Accuracy,
    ): Flow<Location>

    /**
     * Kept in the companion so every implementation can use the same age rule without an instance.
     */
    companion object {
        /**
         * Age is measured against `SystemClock.elapsedRealtimeNanos()`; a negative age is treated
         * as not fresh.
         */
        fun locationIsFresh(location: Location, maxLocationAgeMinutes: Long): Boolean {
            // Both values come from the monotonic elapsed-realtime clock, so changes to the wall
            // clock do not affect the age.
            val ageNanos = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
            if (ageNanos < 0) return false
            // The limit is inclusive: with 5 minutes, a fix exactly 300 s old is fresh, and with 0
            // only an age of exactly 0 passes.
            return ageNanos <= TimeUnit.MINUTES.toNanos(maxLocationAgeMinutes)
        }
    }
}
