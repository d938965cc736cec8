/*
 * Checks, under Robolectric, the location library's local stores: the placemark and the
 * automatic-update flag, kept as JSON files under filesDir/datastore. It covers what setting a
 * value reports to analytics and notifies, how a corrupt file is read, and how values from older
 * SharedPreferences and a preferences DataStore move into those files. Each test starts from
 * newProcess so that no store is reused from an earlier test's application. tearDown restores the
 * default locale that the migration test changes. DUBAI and LEGACY_ALMATY are the fixtures, and
 * SharingTest reuses DUBAI.
 */
package ru.galrivio.location

import android.content.Context
import androidx.core.content.edit
import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.galrivio.location.api.LocationFacadeBuilder
import ru.galrivio.location.api.model.Coordinates
import ru.galrivio.location.api.model.Placemark
import ru.galrivio.location.api.model.PlacemarkLocale
import ru.galrivio.location.api.model.Region
import ru.galrivio.location.internal.data.storage.locationStorageDataStore
import ru.galrivio.location.internal.data.storage.placemark.serializer.PlacemarkSerializer
import ru.galrivio.location.internal.data.storage.placemark.sharing.PlacemarkSharing

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * Captured when the test instance is built, before any test body can change the locale.
     */
    private val defaultLocale = Locale.getDefault()

    @Before
    fun setUp() = newProcess()

    @After
    fun tearDown() = Locale.setDefault(defaultLocale)

    @Test
    fun setPlacemarkStoresNotifiesReportsAndSurvivesARestart() {
        val analytics = RecordingAnalytics()
        val facade = buildFacade(analytics)
        // A fresh store holds no placemark.
        assertNull(facade.placemark.value)

        onHost { facade.setPlacemark(DUBAI) }

        awaitValue(DUBAI) { facade.placemark.value }
        // The host is expected to notify its own sharing uri, the one built from its own package
        // name, so that watchers learn of the change.
        val uri = PlacemarkSharing.contentUri(PlacemarkSharing.authorityFor(app.packageName))
        assertTrue(shadowOf(app.contentResolver).notifiedUris.any { it.uri == uri })
        // Fields that DUBAI leaves unset, the two sub areas, are expected as the text "empty". The
        // provider is expected as OSM, though the placemark names none.
        val expected = listOf(
            "Location provider" to "OSM",
            "Have a locality name" to "true",
            "Iso country code" to "AE",
            "Administrative area" to "Dubai Emirate",
            "Sub administrative area" to "empty",
            "Locality" to "Dubai",
            "Sub locality" to "empty",
        )
        // The same list must be set exactly once as user properties and sent exactly once with the
        // Placemark event.
        assertEquals(listOf(expected), analytics.properties)
        assertEquals(listOf("Placemark" to expected), analytics.events)

        // The file holds it, and a new component over the same files starts with it.
        val stored = File(app.filesDir, "datastore/placemark.json").inputStream().use { onHost { PlacemarkSerializer.readFrom(it) } }
        assertEquals(DUBAI, stored)
        // Only the cached facade is cleared, not the DataStore delegates, so the rebuilt facade
        // reads through the same stores.
        LocationFacadeBuilder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        assertEquals(DUBAI, buildFacade().placemark.value)
    }

    @Test
    fun corruptPlacemarkFileReadsAsNoneAndIsReported() {
        File(app.filesDir, "datastore").mkdirs()
        // Written before the facade is built, so the first read meets text that is not JSON.
        File(app.filesDir, "datastore/placemark.json").writeText("{not json")
        val analytics = RecordingAnalytics()

        val facade = buildFacade(analytics)

        // The corrupt file reads as no placemark instead of failing the build, and exactly one
        // CorruptionException reaches analytics.
        assertNull(facade.placemark.value)
        assertTrue(analytics.nonFatals.single() is CorruptionException)
    }

    @Test
    fun automaticLocationUpdateIsOnUntilSet() {
        val facade = buildFacade()
        // With nothing stored, the flag reads true.
        assertTrue(onHost { facade.automaticLocationUpdate.first() })

        onHost { facade.setAutomaticLocationUpdate(false) }

        assertFalse(onHost { facade.automaticLocationUpdate.first() })
        val json = File(app.filesDir, "datastore/automatic_location_update.json").readText()
        // The file holds only the value and a numeric timestamp, in that key order and with no
        // spaces; SharingTest reads that timestamp back.
        assertTrue(json, Regex("""\{"value":false,"timestamp":\d+}""").matches(json))
    }

    @Test
    fun legacyPlacemarkAndFlagMoveIntoTheJsonStores() {
        // The default locale is switched to ru-RU before migrating, and the test then expects the
        // legacy IPlacemarkLocale names under "ru".
        Locale.setDefault(Locale.forLanguageTag("ru-RU"))
        val legacy = app.getSharedPreferences("Placemark", Context.MODE_PRIVATE)
        // Written with commit so that the legacy preference is on disk before the facade starts.
        legacy.edit(commit = true) { putString("iPlacemark", LEGACY_ALMATY) }
        val flag = booleanPreferencesKey("automatic_update_location_key")
        // The old boolean flag is put in the preferences DataStore under its former key.
        onHost { app.locationStorageDataStore.edit { it[flag] = false } }

        val facade = buildFacade()

        // Read without waiting, so the migrated placemark is expected to be in place once build
        // returns.
        val placemark = facade.placemark.value!!
        assertEquals("KZ", placemark.countryCode)
        assertEquals(ZoneId.of("Asia/Almaty"), placemark.timeZone)
        // The expected region is centred on the legacy iLocation point with altitude 0.0, not on
        // the middle of the IRegion box.
        assertEquals(Region(Coordinates(43.238, 76.945, 0.0), 100), placemark.region)
        assertEquals(PlacemarkLocale(name = "Almaty", country = "Kazakhstan", locality = "Almaty"), placemark.locales["en"])
        assertEquals(PlacemarkLocale(name = "Алматы", country = "Казахстан", locality = "Алматы"), placemark.locales["ru"])
        // Removing the legacy key may finish after build, so it is awaited.
        awaitValue(false) { legacy.contains("iPlacemark") }

        assertFalse(onHost { facade.automaticLocationUpdate.first() })
        // Once the flag has moved, its old key is expected to be gone from the preferences
        // DataStore.
        assertNull(onHost { app.locationStorageDataStore.data.first()[flag] })
    }

    companion object {
        /**
         * Altitude is null, the "ar" locale holds only a name, and the timestamp is fixed, so
         * SharingTest can build copies from it with equal or later timestamps.
         */
        val DUBAI = Placemark(
            countryCode = "AE",
            coordinates = Coordinates(25.2048, 55.2708, null),
            timeZone = ZoneId.of("Asia/Dubai"),
            region = Region(Coordinates(25.2048, 55.2708, null), 20_000),
            locales = mapOf(
                "en" to PlacemarkLocale(name = "Dubai", country = "United Arab Emirates", administrativeArea = "Dubai Emirate", locality = "Dubai"),
                "ar" to PlacemarkLocale(name = "دبي"),
            ),
            timestamp = Instant.parse("2026-01-01T00:00:00Z"),
        )

        /**
         * The legacy SharedPreferences JSON, whose field names differ from Placemark's: iLocation,
         * isoCountryCode, zoneId, IRegion and a single IPlacemarkLocale.
         */
        const val LEGACY_ALMATY = """{"iLocation":{"latitude":43.238,"longitude":76.945},"name":"Almaty",
            "country":"Kazakhstan","locality":"Almaty","isoCountryCode":"KZ","zoneId":"Asia/Almaty",
            "IRegion":{"northeastLat":43.4,"northeastLng":77.1,"southwestLat":43.1,"southwestLng":76.7},
            "IPlacemarkLocale":{"name":"Алматы","country":"Казахстан","locality":"Алматы"}}"""
    }
}
