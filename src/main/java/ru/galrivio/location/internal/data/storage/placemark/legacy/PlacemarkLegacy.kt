/*
 * Converts a decoded legacy placemark into the current Placemark model. Its stored names become
 * the "en" locale, and its optional localized names are added under the device language. The
 * stored zone id is parsed, and the result is stamped with the current instant.
 */
package ru.galrivio.location.internal.data.storage.placemark.legacy

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.galrivio.location.api.model.Coordinates
import ru.galrivio.location.api.model.Placemark
import ru.galrivio.location.api.model.PlacemarkLocale
import ru.galrivio.location.api.model.Region

/**
 * Legacy stored placemark: English names at the top level, localized names in IPlacemarkLocale.
 */
@Keep
@Serializable
internal data class PlacemarkLegacy(
    val iLocation: ILocation,
    val name: String? = null,
    val country: String? = null,
    val administrativeArea: String? = null,
    val subAdministrativeArea: String? = null,
    val locality: String? = null,
    val subLocality: String? = null,
    val isoCountryCode: String? = null,
    val zoneId: String? = null,
    @SerialName("IRegion")
    val iRegion: IRegion? = null,
    @SerialName("IPlacemarkLocale")
    val iPlacemarkLocale: IPlacemarkLocale? = null,
)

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
    val region = iRegion?.let { Region(coordinates, radius = 100) }
    val locales = buildMap {
        put("en", placemarkEN)
        // Localized names are keyed by the device language. For an "ru" device the keys are "en"
        // and "ru". For an "en" device they are dropped so the base names stay.
        if (placemarkLocale != null && locale.language != "en") {
            put(locale.language, placemarkLocale)
        }
    }
    return Placemark(
        countryCode = isoCountryCode,
        coordinates = coordinates,
        timeZone = timeZone,
        region = region,
        locales = locales,
        timestamp = Instant.now()
    )
}
