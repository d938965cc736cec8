/*
 * Contract for geocoders: a label, forward search by text with a result cap, and reverse lookup of
 * one placemark for a location, both per locale.
 */
package ru.galrivio.location.internal.geocoder

import android.location.Location
import java.util.Locale
import ru.galrivio.location.api.model.Placemark

internal interface GeocoderApi {

    val tag: String

    suspend fun search(
        query: String,
        locale: Locale,
        maxResult: Int
    ): List<Placemark>

    suspend fun reverse(
        location: Location,
        locale: Locale
    ): Placemark
}
