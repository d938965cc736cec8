/*
 * Wraps a GeocoderApi so reverse and search return a Result instead of throwing, and reports each
 * failure to the optional analytics service with its arguments and elapsed time.
 * aggregatePlacemark merges a primary placemark and a locale placemark into one. It takes
 * coordinates from the locale placemark, then the primary one, then the raw location, and resolves
 * the time zone from them. The methods hold no shared state, so they may be called in any order.
 */
package ru.galrivio.location.internal

import android.location.Location
import me.tatarka.inject.annotations.Inject
import ru.galrivio.iatimezone.api.IATimeZone
import ru.galrivio.location.api.GeocodeManager
import ru.galrivio.location.api.LocationAnalyticsService
import ru.galrivio.location.api.model.Coordinates
import ru.galrivio.location.api.model.Placemark
import ru.galrivio.location.api.model.PlacemarkLocale
import ru.galrivio.location.api.model.Region
import ru.galrivio.location.internal.geocoder.GeocoderApi
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException

@Inject
internal class GeocodeManagerImpl(
    private val geocoder: GeocoderApi,
    private val analyticsService: LocationAnalyticsService?,
    private val iaTimeZone: IATimeZone,
) : GeocodeManager {
    override suspend fun reverse(
        latitude: Double,
        longitude: Double,
        locale: Locale,
    ): Result<Placemark> {
        // Taken before the call, so the logged delay covers the whole geocoder call, failed ones
        // included.
        val startTime = System.currentTimeMillis()

        // Cancellation is rethrown so the coroutine can still be cancelled
        val result =
            try {
                Result.success(geocoder.reverse(latitude, longitude, locale))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }

        // Successes are not reported, and with a null analyticsService failures are still
        // returned, only unlogged.
        result.exceptionOrNull()?.let { throwable ->
            analyticsService?.crashLog(
                "Failed to reverse: geocoder: ${geocoder.tag}, " +
                    "latitude: $latitude," +
                    "longitude: $longitude," +
                    "language: ${locale.language}," +
                    "delay: ${System.currentTimeMillis() - startTime}",
            )
            // The crashLog context is sent before the exception itself is reported.
            analyticsService?.nonFatal(throwable)
        }

        return result
    }

    override suspend fun search(
        name: String,
        locale: Locale,
    ): Result<List<Placemark>> {
        val startTime = System.currentTimeMillis()

        // Cancellation is rethrown so the coroutine can still be cancelled
        val result =
            try {
                // The geocoder is asked for at most MAX_SEARCH_RESULTS matches; an empty list is
                // not an error and comes back as success.
                Result.success(geocoder.search(name, locale, MAX_SEARCH_RESULTS))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }

        result.exceptionOrNull()?.let { throwable ->
            analyticsService?.crashLog(
                "Failed to search: " +
                    "geocoder = ${geocoder.tag}, " +
                    "name: $name, " +
                    "language:${locale.language}, " +
                    "delay: ${System.currentTimeMillis() - startTime}",
            )
            analyticsService?.nonFatal(throwable)
        }

        return result
    }

    override fun aggregatePlacemark(
        location: Location,
        placemark: Placemark?,
        localePlacemark: Placemark?,
    ): Placemark {
        // Example: with localePlacemark null and placemark coordinates present, those coordinates
        // are used, so the raw location is only the last fallback.
        val coordinates =
            localePlacemark?.coordinates?.toLocation()
                ?: placemark?.coordinates?.toLocation()
                ?: location
        // A region is attached only when the locale placemark has both country and locality;
        // otherwise region stays null.
        val useRegion = localePlacemark?.country != null && localePlacemark.locality != null

        return Placemark(
            name = placemark?.name,
            isoCountryCode = placemark?.isoCountryCode ?: localePlacemark?.isoCountryCode,
            country = placemark?.country,
            administrativeArea = placemark?.administrativeArea,
            subAdministrativeArea = placemark?.subAdministrativeArea,
            subLocality = placemark?.subLocality,
            locality = placemark?.locality,
            zoneId = iaTimeZone.get(coordinates).getOrElse { ZoneId.systemDefault().id },
            coordinates = Coordinates(coordinates.latitude, coordinates.longitude, 0.0),
            region =
            if (useRegion) {
                Region.createRegion(Coordinates(coordinates.latitude, coordinates.longitude, 0.0), 50)
            } else {
                null
            },
            locale = localePlacemark?.let(PlacemarkLocale::fromPlacemark),
        )
    }

    private companion object {
        /**
         * Upper bound passed to every geocoder search.
         */
        const val MAX_SEARCH_RESULTS = 20
    }
}
