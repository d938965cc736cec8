/*
 * Reports a geocoded placemark to analytics twice: first as user properties, then as a "Placemark"
 * event with the same key/value pairs. Each report carries the injected geocoder tag and whether
 * the placemark has a locality name. A missing country code or English-locale address part is sent
 * as the literal "empty", so every key always gets a value.
 */
package ru.galrivio.location.internal

import me.tatarka.inject.annotations.Inject
import ru.galrivio.location.api.LocationAnalyticsService
import ru.galrivio.location.api.model.Placemark

class LocationAnalytics @Inject constructor(
    private val analyticsService: LocationAnalyticsService,
    private val geocoderTag: String
) {

    fun setPlacemark(placemark: Placemark) {
        val isoCountryCode = placemark.countryCode ?: "empty"
        // If enLocale is null, all four address fields below fall back to "empty".
        val administrativeArea = placemark.enLocale?.administrativeArea ?: "empty"
        val subAdministrativeArea = placemark.enLocale?.subAdministrativeArea ?: "empty"
        val locality = placemark.enLocale?.locality ?: "empty"
        val subLocality = placemark.enLocale?.subLocality ?: "empty"
        analyticsService.setUserProperties(
            listOf(
                "Location provider" to geocoderTag,
                "Have a locality name" to placemark.hasLocalityName,
                "Iso country code" to isoCountryCode,
                "Administrative area" to administrativeArea,
                "Sub administrative area" to subAdministrativeArea,
                "Locality" to locality,
                "Sub locality" to subLocality
            )
        )
        // This call repeats the property list, so each call to setPlacemark both updates the
        // properties and logs one event.
        analyticsService.logEvent(
            "Placemark",
            listOf(
                "Location provider" to geocoderTag,
                "Have a locality name" to placemark.hasLocalityName,
                "Iso country code" to isoCountryCode,
                "Administrative area" to administrativeArea,
                "Sub administrative area" to subAdministrativeArea,
                "Locality" to locality,
                "Sub locality" to subLocality
            )
        )
    }
}
