/*
 * Drives the location manager and the facade under Robolectric, feeding fixes through the shadow
 * platform LocationManager and moving the main looper's clock. The helpers build fixes of a chosen
 * age, keep sending fixes until the live flow shows one, and run a current-location request while
 * a fix arrives. The tests cover the refused statuses, which fix getCurrentLocation picks, when
 * live updates flow, the HMS path, and how updateLocation resolves, stores and shares a placemark.
 * Work that waits on the platform runs on Dispatchers.IO while the test thread sends fixes and
 * idles the looper.
 */
package ru.galrivio.location

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.startup.InitializationProvider
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.galrivio.location.api.LocationFacade
import ru.galrivio.location.api.model.LocationError
import ru.galrivio.location.api.model.LocationPriority.HIGH_ACCURACY
import ru.galrivio.location.api.model.LocationUpdate
import ru.galrivio.location.internal.data.storage.locationStorageDataStore

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /**
     * A getter rather than a field, so the shadow is looked up on each use, after setUp has run.
     */
    private val platform get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun setUp() {
        newProcess()
        useLocalNominatim()
        // Leaves room on the clock for fixes minutes old.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2))
    }

    /**
     * A GPS fix of accuracy 5 whose age is set through elapsedRealtimeNanos while time stays the
     * wall clock; ageMinutes = 10 puts it ten minutes behind the elapsed clock.
     */
    private fun fix(latitude: Double, longitude: Double, ageMinutes: Long = 0) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 5f
        time = System.currentTimeMillis()
        // Subtracting the age needs the elapsed clock to be past it, which the two-hour idle in
        // setUp provides.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - Duration.ofMinutes(ageMinutes).toNanos()
    }

    /** Sends fixes at the point, as the platform streams them, until the live updates show one. */
    private fun streamUntilReceived(latitude: Double, updates: List<LocationUpdate>) {
        // A ten-second wall-clock bound; check then fails with the updates seen so far instead of
        // hanging.
        val end = System.currentTimeMillis() + 10_000
        // Loops until the last emitted update is a Success at this latitude; an error update or an
        // earlier fix keeps it sending.
        while ((updates.lastOrNull() as? LocationUpdate.Success)?.location?.latitude != latitude) {
            check(System.currentTimeMillis() < end) { "no update at $latitude: $updates" }
            // Longitude reuses the latitude value; only the latitude is compared.
            platform.simulateLocation(fix(latitude, latitude))
            // Advancing the looper a second runs queued main-thread work, including delivery of
            // the fix, and the short sleep gives the collector on Dispatchers.IO time to record
            // it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(50)
        }
    }

    /** Asks for the current location and sends a fix at the point while the request waits. */
    private fun currentLocationWhileSending(locations: ru.galrivio.location.api.LocationManager, latitude: Double): Double {
        // Started on Dispatchers.IO so the request waits there while this thread sends the fix;
        // the 10_000 timeout bounds the wait.
        val pending = CoroutineScope(Dispatchers.IO).async { locations.getCurrentLocation(HIGH_ACCURACY, timeout = 10_000) }
        // The sleep and idle let the request start waiting before the fix is sent, so the answer
        // is that fix and not a cached one.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        platform.simulateLocation(fix(latitude, latitude))
        return pending.awaitOnHost().getOrThrow().latitude
    }

    /** Live updates start with the cached fix, then bring each new one. */
    private fun assertStreamsCachedThenLive(facade: LocationFacade, cached: Double, live: Double) {
        val updates = CopyOnWriteArrayList<LocationUpdate>()
        // The collection starts before any live fix is sent, so the first update has to be the
        // cached fix.
        val scope = collect(facade, updates)
        awaitValue(cached) { (updates.firstOrNull() as? LocationUpdate.Success)?.location?.latitude }
        streamUntilReceived(live, updates)
        // Cancelling the scope stops the collection so it does not outlive the test.
        scope.cancel()
    }

    private fun startActivity() = Robolectric.buildActivity(Activity::class.java).setup()

    /**
     * The collection runs in its own IO scope, which the caller must cancel; into is written from
     * that coroutine, so callers pass a CopyOnWriteArrayList.
     */
    private fun collect(facade: LocationFacade, into: MutableList<LocationUpdate>) =
        CoroutineScope(Dispatchers.IO).apply { launch { facade.locationManager.liveUpdates(HIGH_ACCURACY).collect { into += it } } }

    @Test
    fun eachRefusedStatusGivesItsErrorAndUpdate() {
        val facade = buildFacade()
        // Each step appends the error class and update it expects, and check always tests the last
        // pair, both the one-shot call and the first live update.
        val expected = mutableListOf<Pair<Class<*>, LocationUpdate>>(
            LocationError.PermissionNotDetermined::class.java to LocationUpdate.PermissionNotDetermined,
        )
        fun check() = expected.last().let { (error, update) ->
            assertTrue(error.isInstance(onHost { facade.locationManager.getCurrentLocation(HIGH_ACCURACY) }.exceptionOrNull()))
            assertEquals(update, onHost { facade.locationManager.liveUpdates(HIGH_ACCURACY).first() })
        }
        check()

        // With the store marked as once asked and an activity start, a missing permission is
        // expected to read as PermissionDenied instead of PermissionNotDetermined.
        onHost { app.locationStorageDataStore.edit { it[booleanPreferencesKey("was_ever_requested_location")] = true } }
        startActivity()
        expected += LocationError.PermissionDenied::class.java to LocationUpdate.PermissionDenied
        check()

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // With fine permission granted but location switched off, the expected answer becomes
        // LocationServiceDisabled.
        platform.setLocationEnabled(false)
        startActivity()
        expected += LocationError.LocationServiceDisabled::class.java to LocationUpdate.LocationServiceDisabled
        check()
    }

    @Test
    fun currentLocationTakesAFreshFixThenTheClientsThenAnOlderOne() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val locations = buildFacade().locationManager
        platform.simulateLocation(fix(1.0, 1.0))
        // A fix just sent is fresh, so the call returns it at once.
        assertEquals(1.0, onHost { locations.getCurrentLocation(HIGH_ACCURACY) }.getOrThrow().latitude, 0.0)

        // Five minutes on, the 1.0 fix is not taken, and the request returns the 2.0 fix sent
        // while it waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals(2.0, currentLocationWhileSending(locations, 2.0), 0.0)

        // No fix before the timeout: the cached one if young enough, else TimeOut.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        // Ten minutes later the 2.0 fix is about ten minutes old; after the 300 ms timeout it is
        // returned under maxLocationAgeMinutes = 60, while under 5 the call fails with TimeOut.
        assertEquals(2.0, onHost { locations.getCurrentLocation(HIGH_ACCURACY, timeout = 300, maxLocationAgeMinutes = 60) }.getOrThrow().latitude, 0.0)
        val late = onHost { locations.getCurrentLocation(HIGH_ACCURACY, timeout = 300, maxLocationAgeMinutes = 5) }
        assertTrue(late.exceptionOrNull() is LocationError.TimeOut)

        // A young but coarser network fix beside the old accurate one is the fresh cache.
        platform.simulateLocation(fix(3.0, 3.0).apply { provider = LocationManager.NETWORK_PROVIDER; accuracy = 50f })
        // Thirty seconds on, the network fix is young and the GPS fix is over ten minutes old, so
        // 3.0 wins although its accuracy is 50 against 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(3.0, onHost { locations.getCurrentLocation(HIGH_ACCURACY, timeout = 300) }.getOrThrow().latitude, 0.0)
    }

    @Test
    fun whenInUseUpdatesFlowInTheForegroundOnly() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Sets up the androidx-startup InitializationProvider as the manifest would, so its
        // initializers run before the facade is built.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val facade = buildFacade()
        val updates = CopyOnWriteArrayList<LocationUpdate>()
        val activity = startActivity()
        val scope = collect(facade, updates)

        // With the activity started and no fix sent yet, the first update is LocationUnavailable.
        awaitValue<LocationUpdate?>(LocationUpdate.LocationUnavailable) { updates.firstOrNull() }
        streamUntilReceived(3.0, updates)

        // Pausing and stopping the only activity leaves the foreground; with when-in-use
        // permission alone, the last update is then LocationUnavailable.
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        awaitValue<LocationUpdate>(LocationUpdate.LocationUnavailable) { updates.last() }
        scope.cancel()
    }

    @Test
    fun alwaysUpdatesFlowInTheBackground() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        // A fix ten minutes old is sent before the facade exists and becomes the cached fix the
        // stream starts with; background permission is granted, so the stream keeps flowing.
        platform.simulateLocation(fix(4.0, 4.0, ageMinutes = 10))
        val facade = buildFacade()
        assertStreamsCachedThenLive(facade, cached = 4.0, live = 5.0)
    }

    @Test
    fun hmsClientServesOneShotAndLiveLocation() {
        // Installing a package named com.huawei.hwid makes isHmsAvailable report HMS Core present;
        // both the one-shot and the live calls are then expected to work.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.huawei.hwid" })
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        val facade = buildFacade()
        assertEquals(6.0, currentLocationWhileSending(facade.locationManager, 6.0), 0.0)

        assertStreamsCachedThenLive(facade, cached = 6.0, live = 7.0)
    }

    @Test
    fun updateLocationResolvesStoresAndSharesOneUpdate() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val facade = buildFacade()
        platform.simulateLocation(fix(43.2391, 76.9402))

        // Two concurrent calls must get the very same placemark object, so they share one update
        // instead of resolving twice.
        val first = CoroutineScope(Dispatchers.IO).async { facade.updateLocation() }
        val second = CoroutineScope(Dispatchers.IO).async { facade.updateLocation() }

        val almaty = first.awaitOnHost()!!
        assertSame(almaty, second.awaitOnHost())
        assertEquals("KZ", almaty.countryCode)
        // The result also reaches facade.placemark; it is awaited because storing may finish after
        // updateLocation returns.
        awaitValue(almaty) { facade.placemark.value }
    }

    @Test
    fun updateLocationKeepsThePlacemarkWhoseRegionHoldsTheFix() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val facade = buildFacade()
        // A stored Dubai placemark and a fix at 25.21, 55.28 inside its region: updateLocation
        // returns the stored object itself, not a new lookup.
        onHost { facade.setPlacemark(StorageTest.DUBAI) }
        platform.simulateLocation(fix(25.21, 55.28))

        assertSame(StorageTest.DUBAI, onHost { facade.updateLocation() })
    }

    @Test
    fun updateLocationWithAutomaticUpdateOffAsksForNoLocation() {
        val facade = buildFacade()
        onHost {
            facade.setPlacemark(StorageTest.DUBAI)
            // With automatic update stored as off, updateLocation hands back the stored placemark
            // unchanged.
            facade.setAutomaticLocationUpdate(false)
        }
        // Without permission a location request would fail.
        assertEquals(StorageTest.DUBAI, onHost { facade.updateLocation() })
    }

    @Test
    fun anActivityStartUpdatesTheLocation() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val facade = buildFacade()
        platform.simulateLocation(fix(55.7512, 37.6184))

        // Only the activity start, with no direct call, is expected to trigger the update, and the
        // Moscow fix resolves to RU.
        startActivity()

        // Awaited, not asserted at once, because the update finishes after startActivity returns.
        awaitValue("RU") { facade.placemark.value?.countryCode }
    }
}
