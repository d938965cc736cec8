/*
 * Keeps the user's placemark and the automatic-location-update flag in step with storage and
 * sibling sources, and refreshes the placemark from the device location when allowed. On
 * construction it syncs the placemark and starts observing siblings, and every time any activity
 * starts it re-syncs both values and attempts a location update. The placemark is an eagerly
 * shared StateFlow seeded by a blocking read, while the flag flow waits for its first sync before
 * emitting. updateLocation runs at most one location request at a time, guarded by a mutex around
 * the shared activeUpdate field.
 */
package ru.galrivio.location.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.galrivio.location.api.GeocoderManager
import ru.galrivio.location.api.LocationFacade
import ru.galrivio.location.api.LocationManager
import ru.galrivio.location.api.LocationPermissionManager
import ru.galrivio.location.api.model.LocationPriority
import ru.galrivio.location.api.model.Placemark
import ru.galrivio.location.internal.data.storage.automatic.location.update.AutomaticLocationUpdateStorage
import ru.galrivio.location.internal.data.storage.automatic.location.update.sharing.AutomaticLocationUpdateSyncManager
import ru.galrivio.location.internal.data.storage.placemark.PlacemarkStorage
import ru.galrivio.location.internal.data.storage.placemark.sharing.PlacemarkSyncManager
import ru.galrivio.location.internal.utils.DefaultActivityLifecycleCallbacks

internal class LocationFacadeImpl(
    applicationContext: Context,
    placemarkSyncManager: PlacemarkSyncManager,
    automaticLocationUpdateSyncManager: AutomaticLocationUpdateSyncManager,
    override val geocoderManager: GeocoderManager,
    override val permissionManager: LocationPermissionManager,
    override val locationManager: LocationManager,
    private val placemarkStorage: PlacemarkStorage,
    private val automaticLocationUpdateStorage: AutomaticLocationUpdateStorage,
    private val analytics: LocationAnalytics?,
    private val coroutineScope: CoroutineScope,
) : LocationFacade {

    private val mutex = Mutex()

    /**
     * Lazy, so the sync runs only when the first collector awaits it. runCatching makes a failed
     * sync still complete normally, so collectors proceed with whatever is stored instead of
     * failing.
     */
    private val initialAutomaticLocationUpdate: Deferred<Unit> = coroutineScope.async(
        start = CoroutineStart.LAZY,
    ) {
        runCatching { automaticLocationUpdateSyncManager.syncFreshest() }
    }

    /**
     * The blocking first read means placemark.value already holds the stored value when
     * construction returns, rather than a placeholder null.
     */
    override val placemark: StateFlow<Placemark?> = placemarkStorage.data.stateIn(
        scope = coroutineScope,
        started = SharingStarted.Eagerly,
        initialValue = runBlocking {
            placemarkStorage.data.first()
        },
    )
    /**
     * Every collector awaits the same Deferred, so only the first collection pays for the sync.
     */
    override val automaticLocationUpdate: Flow<Boolean> = flow {
        initialAutomaticLocationUpdate.await()

        // Automatic update is on unless it was explicitly stored otherwise
        emitAll(automaticLocationUpdateStorage.data.map { it?.value ?: true })
    }

    /**
     * Read and written only under mutex; non-null only while an update may still be running.
     */
    private var activeUpdate: Deferred<Placemark?>? = null

    init {
        coroutineScope.launch {
            placemarkSyncManager.syncFreshest()
        }

        placemarkSyncManager.observeSiblings()
        automaticLocationUpdateSyncManager.observeSiblings()

        (applicationContext as Application).registerActivityLifecycleCallbacks(
            object : DefaultActivityLifecycleCallbacks {
                // Fires for every activity start, not only app foreground. The three launches are
                // independent, and update failures are swallowed here.
                override fun onActivityStarted(activity: Activity) {
                    coroutineScope.launch {
                        placemarkSyncManager.syncFreshest()
                    }

                    coroutineScope.launch {
                        automaticLocationUpdateSyncManager.syncFreshest()
                    }

                    coroutineScope.launch {
                        runCatching { updateLocation() }
                    }
                }
            },
        )
    }

    override suspend fun setPlacemark(placemark: Placemark) {
        placemarkStorage.set(placemark)

        // Runs only after storing succeeds, so analytics never records a placemark that failed to
        // persist.
        analytics?.setPlacemark(placemark)
    }

    override suspend fun setAutomaticLocationUpdate(value: Boolean) {
        automaticLocationUpdateStorage.set(value)
    }

    override suspend fun updateLocation(): Placemark? {
        val currentPlacemark = this.placemark.value

        // Example: flag false with a stored placemark returns that placemark without touching
        // location; flag false with no placemark still requests a location.
        return if (automaticLocationUpdate.first() || currentPlacemark == null) {
            // Concurrent callers share a single running update
            mutex.withLock {
                // A caller arriving during an update awaits the running one, which uses the
                // placemark captured by the caller that started it.
                return@withLock if (activeUpdate?.isActive == true) {
                    activeUpdate!!
                } else {
                    // Runs in the facade's scope, so cancelling one awaiting caller does not
                    // cancel the shared update.
                    coroutineScope
                        .async(Dispatchers.IO) {
                            try {
                                val location = locationManager.getCurrentLocation(
                                    priority = LocationPriority.HIGH_ACCURACY,
                                ).getOrThrow()
                                // A location inside the current placemark's region skips geocoding
                                // and storing entirely.
                                val isCurrentPlacemarkContainsLocation = currentPlacemark?.region?.contains(location) == true

                                return@async if (isCurrentPlacemarkContainsLocation) {
                                    currentPlacemark
                                } else {
                                    val resolvedPlacemark = geocoderManager.resolvePlacemark(location)

                                    resolvedPlacemark?.let { setPlacemark(it) }

                                    return@async resolvedPlacemark
                                }
                            } finally {
                                // Needs the mutex still held by the starting caller, so clearing
                                // always happens after activeUpdate is assigned, even if the
                                // request finishes instantly. Failures reach every awaiter through
                                // await.
                                mutex.withLock {
                                    activeUpdate = null
                                }
                            }
                        }
                        .also {
                            activeUpdate = it
                        }
                }
            }.await()
        } else {
            currentPlacemark
        }
    }
}
