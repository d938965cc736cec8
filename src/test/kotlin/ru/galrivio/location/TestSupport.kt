/*
 * Shared helpers for the Robolectric tests: resetting process-wide state between tests, building
 * the facade, running suspending calls off the main thread while the main looper is pumped,
 * polling for expected values, and recording analytics calls. onHost and awaitValue both idle the
 * main looper from the test thread, because that is when the work the library posts to the main
 * looper runs.
 */
package ru.galrivio.location

import android.app.Application
import android.os.Looper
import java.io.File
import nominatim.NominatimServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.galrivio.location.api.LocationAnalyticsService
import ru.galrivio.location.api.LocationFacade
import ru.galrivio.location.api.LocationFacadeBuilder
import ru.galrivio.location.internal.di.LocationComponent

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Robolectric gives each test a new application, while the process-wide singletons (the cached
 * facade, the DataStore delegates) outlive it: forget them, as a new process would.
 */
fun newProcess() {
    LocationFacadeBuilder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    // Each pair names a Kotlin file class and the backing field of a DataStore property delegate.
    // Nulling the delegate's INSTANCE field leaves it holding no DataStore from an earlier
    // application.
    listOf(
        "internal.data.storage.LocationStorageKt" to "locationStorageDataStore\$delegate",
        "internal.data.storage.placemark.PlacemarkStorageKt" to "placemarkDataStore\$delegate",
        "internal.data.storage.automatic.location.update.AutomaticLocationUpdateDataStoreKt" to
            "automaticLocationUpdateDataStore\$delegate",
    ).forEach { (file, field) ->
        val delegate = Class.forName("ru.galrivio.location.$file").getDeclaredField(field)
            .apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }
}

/**
 * Lazy, so the server starts on the first useLocalNominatim call and stays up for the whole run.
 * The data file path is resolved against the working directory.
 */
private val localNominatim by lazy { NominatimServer(File("stubs/nominatim/places.json")) }

/** Points the OSM geocoder at the Nominatim replacement, started once for the whole run. */
fun useLocalNominatim() {
    System.setProperty(LocationComponent.OSM_BASE_URL_PROPERTY, localNominatim.baseUrl)
}

/**
 * analytics is passed to the builder only when one is given.
 */
fun buildFacade(analytics: LocationAnalyticsService? = null): LocationFacade =
    LocationFacadeBuilder(app).apiKey("key").apply { analytics?.let(::analytics) }.build()

/** Runs the call off the main thread while the main looper delivers what the host posts to it. */
fun <T> onHost(timeoutMs: Long = 20_000, block: suspend CoroutineScope.() -> T): T =
    CoroutineScope(Dispatchers.IO).async(block = block).awaitOnHost(timeoutMs)

@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Deferred<T>.awaitOnHost(timeoutMs: Long = 20_000): T {
    val end = System.currentTimeMillis() + timeoutMs
    // Polls every 5 ms, idling the main looper each time, and fails with "timed out" once the
    // deadline passes. A block that throws still completes the Deferred, so getCompleted rethrows
    // its exception.
    while (!isCompleted) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return getCompleted()
}

fun <T> awaitValue(expected: T, timeoutMs: Long = 10_000, actual: () -> T) {
    val end = System.currentTimeMillis() + timeoutMs
    // Unlike awaitOnHost, it does not throw at the deadline; the final assertEquals reports the
    // last value seen.
    while (actual() != expected && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertEquals(expected, actual())
}

/**
 * Keeps every call in the order received, so tests can assert exact lists.
 */
class RecordingAnalytics : LocationAnalyticsService {
    val events = mutableListOf<Pair<String, List<Pair<String, Any?>>?>>()
    val properties = mutableListOf<List<Pair<String, Any?>>>()
    val nonFatals = mutableListOf<Throwable>()
    val crashLogs = mutableListOf<String>()

    override fun logEvent(event: String, properties: List<Pair<String, Any?>>?) { events += event to properties }
    override fun setUserProperties(properties: List<Pair<String, Any?>>) { this.properties += properties }
    override fun nonFatal(t: Throwable) { nonFatals += t }
    override fun crashLog(message: String) { crashLogs += message }
}
