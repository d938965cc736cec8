/*
 * Supplies one-shot and streaming device locations, gated on the location permission status. An
 * observer on the process lifecycle keeps a foreground flag current, and the streaming path reads
 * that flag. The one-shot path checks permission, tries a fresh cached fix, then asks the client
 * under a timeout and falls back to an older cached fix. The streaming path switches to a new
 * inner flow whenever the permission or foreground state changes.
 */
package ru.galrivio.location.internal

import android.location.Location
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapNotNull
import me.tatarka.inject.annotations.Inject
import ru.galrivio.location.api.LocationManager
import ru.galrivio.location.api.LocationPermissionManager
import ru.galrivio.location.api.model.LocationAuthorizationStatus
import ru.galrivio.location.api.model.LocationError
import ru.galrivio.location.api.model.LocationPriority
import ru.galrivio.location.api.model.LocationUpdate
import ru.galrivio.location.internal.client.LocationClient

@Inject
internal class LocationManagerImpl(
    private val locationClient: LocationClient,
    private val locationPermissionManager: LocationPermissionManager
) : LocationManager {

    /**
     * Starts false and turns true only after the process lifecycle dispatches onStart, so
     * streaming stays unavailable until then.
     */
    private val isInForeground = MutableStateFlow(false)

    init {
        val lifecycleOwner = ProcessLifecycleOwner.get()
        // ProcessLifecycleOwner reports onStart when the app's first activity starts and onStop
        // once the last one has stopped.
        lifecycleOwner.lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    isInForeground.value = true
                }

                override fun onStop(owner: LifecycleOwner) {
                    isInForeground.value = false
                }
            }
        )
    }

    override suspend fun getCurrentLocation(
        priority: LocationPriority,
        timeout: Long,
        maxLocationAgeMinutes: Long
    ): Result<Location> {
        // The status is read once as a snapshot, so permission changes during the request do not
        // affect this call.
        val status = locationPermissionManager.status.value
        when (status) {
            is LocationAuthorizationStatus.NotDetermined -> return Result.failure(
                LocationError.PermissionNotDetermined()
            )

            is LocationAuthorizationStatus.Denied -> return Result.failure(
                LocationError.PermissionDenied()
            )

            is LocationAuthorizationStatus.ServicesDisabled -> return Result.failure(
                LocationError.LocationServiceDisabled()
            )

            is LocationAuthorizationStatus.AuthorizedWhenInUse,
            is LocationAuthorizationStatus.AuthorizedAlways -> Unit
        }

        // A fix no older than one minute is returned right away
        val lastLocation = locationClient.getLastLocation(1)
        if (lastLocation != null) {
            return Result.success(lastLocation)
        }
        return try {
            // The timeout is in milliseconds and is both passed to the client and enforced here;
            // with 5000 the wait ends after 5 seconds with a TimeoutCancellationException.
            // status.accuracy is non-null here because only the two authorized statuses get past
            // the when.
            withTimeout(timeout.toDuration(DurationUnit.MILLISECONDS)) {
                // A null result becomes a LocationUnknown failure value rather than an exception,
                // so it skips the cached-fix fallback below.
                locationClient.getCurrentLocation(priority, requireNotNull(status.accuracy), timeout)?.let { location ->
                    Result.success(location)
                } ?: Result.failure(LocationError.LocationUnknown())
            }
        } catch (ex: Exception) {
            // On failure fall back to an older cached fix
            locationClient.getLastLocation(maxLocationAgeMinutes)?.let { location ->
                Result.success(location)
            } ?: Result.failure(if (ex is TimeoutCancellationException) {
                // Only a timeout becomes TimeOut; any other exception is returned unchanged as the
                // failure.
                LocationError.TimeOut()
            } else {
                ex
            })
        }
    }

    /**
     * combine emits a new pair whenever either input changes. flatMapLatest then cancels the
     * running update request and starts the flow for the new state, so moving to the background
     * ends updates.
     */
    override fun liveUpdates(
        priority: LocationPriority,
        intervalMs: Long,
        distanceFilter: Float,
        maxLocationAgeMinutes: Long
    ): Flow<LocationUpdate> = combine(
        locationPermissionManager.status,
        isInForeground
    ) { status, isInForeground -> status to isInForeground }
        .flatMapLatest { (status, isInForeground) ->
            when (status) {
                is LocationAuthorizationStatus.NotDetermined -> flowOf(
                    LocationUpdate.PermissionNotDetermined
                )

                is LocationAuthorizationStatus.Denied -> flowOf(
                    LocationUpdate.PermissionDenied
                )

                is LocationAuthorizationStatus.ServicesDisabled -> flowOf(
                    LocationUpdate.LocationServiceDisabled
                )

                is LocationAuthorizationStatus.AuthorizedWhenInUse,
                is LocationAuthorizationStatus.AuthorizedAlways -> {
                    // With when-in-use permission, updates run only while the process is in the
                    // foreground; background permission streams at any time.
                    if (status is LocationAuthorizationStatus.AuthorizedWhenInUse && !isInForeground) {
                        return@flatMapLatest flowOf(LocationUpdate.LocationUnavailable)
                    }
                    flow {
                        // The cached fix is emitted first so collectors get a value at once;
                        // without one they get LocationUnavailable before the live stream starts.
                        val lastLocation = locationClient.getLastLocation(maxLocationAgeMinutes)
                        if (lastLocation != null) {
                            emit(LocationUpdate.Success(lastLocation))
                        } else {
                            emit(LocationUpdate.LocationUnavailable)
                        }
                        // Null updates from the client are dropped, so only Success items follow
                        // the first emission.
                        emitAll(
                            locationClient.requestLocationUpdates(
                                priority,
                                intervalMs,
                                distanceFilter,
                                requireNotNull(status.accuracy)
                            )
                                .mapNotNull { it?.let { LocationUpdate.Success(it) } }
                        )
                    }
                }
            }
        }

    /**
     * Inside each branch, accuracy resolves to the smart-cast subtype's own member, because
     * members win over extensions, so the getter does not call itself; e.g. Denied yields null.
     */
    private val LocationAuthorizationStatus.accuracy: LocationAuthorizationStatus.Accuracy?
        get() = when (this) {
            is LocationAuthorizationStatus.AuthorizedAlways -> accuracy
            is LocationAuthorizationStatus.AuthorizedWhenInUse -> accuracy
            else -> null
        }
}
