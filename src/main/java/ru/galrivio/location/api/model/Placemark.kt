package ru.galrivio.location.api.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import java.time.Instant
import java.time.LocalDate
import java.time.Month
import java.time.ZoneId
import java.util.Locale
import ru.galrivio.location.internal.data.storage.placemark.serializer.InstantSerializer
import ru.galrivio.location.internal.data.storage.placemark.serializer.ZoneIdSerializer

/**
 * Serializable snapshot of a place; a missing timeZone on decode takes the device zone, while
 * timestamp has no default and is required.
 */
@Serializable
@Keep
data class Placemark(
    val countryCode: String? = null,
    val coordinates: Coordinates,
    @Serializable(with = ZoneIdSerializer::class)
    val timeZone: ZoneId = ZoneId.systemDefault(),
    val region: Region? = null,
    val locales: Map<String, PlacemarkLocale> = mapOf(),

    @Serializable(with = InstantSerializer::class)
    val timestamp: Instant
) {
    companion object {
        const val EN = "en"
    }

    /**
     * Uses the device-locale entry, else the English one, then its first non-null field from name
     * down to administrativeArea; null if neither entry exists.
     */
    val localeName: String?
        get() = (systemLocale ?: enLocale)?.run {
            name ?:
            locality ?:
            subLocality ?:
            subAdministrativeArea ?:
            administrativeArea
        }

    val enLocale:PlacemarkLocale?
        get() = locales[EN]

    val systemLocale: PlacemarkLocale?
        get() {
            val locale = Locale.getDefault()
            // Goes from most to least specific: "sr-Latn-RS" tries "sr-Latn-RS", "sr-Latn",
            // "sr-RS", then "sr".
            var data = locales[locale.toLanguageTag()]
            if (data == null) {
                data = locale.script.takeIf { it.isNotEmpty() }?.let { locales["${locale.language}-$it"] }
            }
            if (data == null) {
                data = locale.country.takeIf { it.isNotEmpty() }?.let { locales["${locale.language}-$it"] }
            }
            if (data == null) {
                data = locales[locale.language]
            }

            return data
        }

    /**
     * "Empty" without a country code; otherwise "true" or "false", checking name when there are
     * more than two locales, else locality or subLocality.
     */
    val hasLocalityName: String
        get() =
            if (countryCode == null) "Empty"
            else {
                (if (locales.size > 2) (systemLocale?.name != null) else ((systemLocale?.locality != null || systemLocale?.subLocality != null) )).toString()
            }

    // Kazakhstan zones are treated as UTC+5 for dates after the cutoff.
    fun getTimeZone(date: LocalDate = LocalDate.now()): ZoneId {
        val kzCutoffDate = LocalDate.of(2024, Month.MARCH, 1)
        val kzZoneIds = listOf("Asia/Almaty", "Asia/Qostanay")
        // Ids must match exactly, and the cutoff day itself keeps the stored zone because isAfter
        // is strict.
        return if (kzZoneIds.contains(timeZone.id) && date.isAfter(kzCutoffDate)) ZoneId.of("UTC+5") else timeZone
    }
}
