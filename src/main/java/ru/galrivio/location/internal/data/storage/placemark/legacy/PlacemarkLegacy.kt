/*
 * Converts a decoded legacy placemark into the current Placemark model. Its stored names become
 * the "en" locale, and its optional localized names are added under the device language. The
 * stored zone id is parsed, and the result is stamped with the current instant.
 */
package ru.galrivio.location.internal.data.storage.placemark.legacy

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

import ru.galrivio.location.api.model.Coordinates
import ru.galrivio.location.api.model.Placemark
import ru.galrivio.location.api.model.PlacemarkLocale
import ru.galrivio.location.api.model.Region

internal fun PlacemarkLegacy.toPlacemark(): Placemark {
    val locale = Locale.getDefault()
    val coordinates = Coordinates(latitude = iLocation.latitude, longitude = iLocation.longitude, 0.0)
    val placemarkEN =
        PlacemarkLocale(
            name = name,
            country = country,
            administrativeArea = administrativeArea,
            subAdministrativeArea = subAdministrativeArea,
            locality = locality,
            subLocality = subLocality
        )
    val placemarkLocale =
        iPlacemarkLocale?.let {
            PlacemarkLocale(
                name = it.name,
                country = it.country,
                administrativeArea = it.administrativeArea,
                subAdministrativeArea = it.subAdministrativeArea,
                locality = it.locality,
                subLocality = it.subLocality
            )
        }
    // Fall back to the system zone when the stored zone id can't be parsed
    val timeZone: ZoneId = runCatching { ZoneId.of(zoneId) }.getOrDefault(ZoneId.systemDefault())
    // Only whether iRegion is present matters. Its corners are ignored, and a fixed 100-meter
    // region around the coordinates is built instead.
    val region = iRegion?.let { Region(coordinates, radiusMeters = 100) }
    val locales = buildMap {
        put("en", placemarkEN)
        // Localized names are keyed by the device language. For an "ru" device the keys are "en"
        // and "ru". For an "en" device they are dropped so the base names stay.
        if (placemarkLocale != null && locale.language != "en") {
            put(locale.language, placemarkLocale)
        }
    }
    return Placemark(
        isoCountryCode = isoCountryCode,
        coordinates = coordinates,
        timeZone = timeZone,
        region = region,
        locales = locales,
        updatedAt = Instant.now()
    )
}
