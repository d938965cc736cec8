/*
 * Declares geocoding operations: reverse lookup from coordinates, name search returning a list,
 * and merging a primary and a locale-specific placemark into one resolved Placemark.
 */
package ru.galrivio.location.api

import android.location.Location
import ru.galrivio.location.api.model.Placemark
import java.util.Locale

public interface GeocodeManager {
    public suspend fun reverse(
        latitude: Double,
        longitude: Double,
        locale: Locale,
    ): Result<Placemark>

    public suspend fun search(
        name: String,
        locale: Locale,
    ): Result<List<Placemark>>

    public fun aggregatePlacemark(
        location: Location,
        placemark: Placemark?,
        localePlacemark: Placemark?,
    ): Placemark
}
