/*
 * Checks the geocoder manager's reverse, search and resolvePlacemark calls under Robolectric;
 * newProcess and useLocalNominatim run before each test. The tests fix which locale entries
 * receive full addresses and which receive only names, and that a point far from any place fails
 * and is reported to analytics. They also cover how search filters, merges, orders and limits
 * places, and the time zone that resolvePlacemark adds.
 */
package ru.galrivio.location

import android.location.Location
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.galrivio.location.api.model.PlacemarkLocale
import ru.galrivio.location.internal.geocoder.OSMNoResultException

@RunWith(RobolectricTestRunner::class)
class GeocoderTest {
    @Before
    fun setUp() {
        newProcess()
        useLocalNominatim()
    }

    @Test
    fun reverseGivesTheNearestPlaceWithTheLocalesNames() {
        val geocoder = buildFacade().geocoderManager
        // Asked in ru, the ru entry carries the full address while en and de carry only name, as
        // the asserts below show; the latitude 55.7558 is the found place's, not the 55.7512 asked
        // for.
        val placemark = onHost { geocoder.reverse(at(55.7512, 37.6184), Locale.forLanguageTag("ru")) }.getOrThrow()

        assertEquals("RU", placemark.countryCode)
        assertEquals(55.7558, placemark.coordinates.latitude, 0.0)
        assertEquals(
            PlacemarkLocale(name = "Москва", country = "Россия", administrativeArea = "Москва", locality = "Москва", subLocality = "Тверской район"),
            placemark.locales["ru"],
        )
        assertEquals(PlacemarkLocale(name = "Moscow"), placemark.locales["en"])
        assertEquals(PlacemarkLocale(name = "Moskau"), placemark.locales["de"])
    }

    @Test
    fun reverseFarFromEveryPlaceFailsAndIsReported() {
        val analytics = RecordingAnalytics()

        val geocoder = buildFacade(analytics).geocoderManager
        // Latitude 0, longitude -150 lies in open ocean, and the call returns a Result, so the
        // failure is kept rather than thrown.
        val result = onHost { geocoder.reverse(at(0.0, -150.0), Locale.ENGLISH) }

        val error = result.exceptionOrNull()
        assertTrue(error is OSMNoResultException)
        // Exactly one crash log and one non-fatal are recorded, and the non-fatal is the very
        // exception returned in the Result.
        assertTrue(analytics.crashLogs.single().startsWith("Failed to reverse. Geocoder: OSM"))
        assertSame(error, analytics.nonFatals.single())
    }

    @Test
    fun searchKeepsSettlementsMergesNeighboursAndOrdersByImportance() {
        val geocoder = buildFacade().geocoderManager

        // The mall is no settlement; the city's boundary and its place node 7 km apart are one.
        val dubai = onHost { geocoder.search("Dubai", Locale.ENGLISH) }.getOrThrow().single()
        assertEquals(25.2048, dubai.coordinates.latitude, 0.0)
        assertEquals("Dubai", dubai.locales["en"]?.locality)

        val alexandria = onHost { geocoder.search("Alexandria", Locale.ENGLISH) }.getOrThrow()
        // The order EG before US comes from importance, and the Cyrillic query with maxResults = 1
        // keeps only the first, the Egyptian city.
        assertEquals(listOf("EG", "US"), alexandria.map { it.countryCode })
        assertEquals(listOf("EG"), onHost { geocoder.search("Александрия", Locale.ENGLISH, maxResults = 1) }.getOrThrow().map { it.countryCode })
    }

    @Test
    fun resolvePlacemarkMergesTheNamesAndAddsTheTimeZone() {
        val geocoder = buildFacade().geocoderManager

        // The !! makes the test fail outright if resolvePlacemark gives null.
        val almaty = onHost { geocoder.resolvePlacemark(at(43.2391, 76.9402)) }!!

        assertEquals("KZ", almaty.countryCode)
        assertEquals("Almaty", almaty.locales["en"]?.locality)
        assertNull(almaty.region)
        assertEquals(ZoneId.of("Asia/Almaty"), almaty.timeZone)
        // getTimeZone answers by date: on the first date it gives the named zone, and from the
        // next day a fixed UTC+5 offset, so the placemark carries a date-dependent rule beside
        // timeZone.
        assertEquals(ZoneId.of("Asia/Almaty"), almaty.getTimeZone(LocalDate.of(2024, 3, 1)))
        assertEquals(ZoneId.of("UTC+5"), almaty.getTimeZone(LocalDate.of(2024, 3, 2)))
        assertEquals(ZoneId.of("Asia/Dubai"), onHost { geocoder.resolvePlacemark(at(25.2050, 55.2710)) }?.timeZone)
    }

    companion object {
        /**
         * A bare Location with only latitude and longitude set; the provider string is just a
         * label.
         */
        fun at(latitude: Double, longitude: Double) = Location("test").apply {
            this.latitude = latitude
            this.longitude = longitude
        }
    }
}
