/*
 * Picks a geocoder on each create call. The platform one is used only when Geocoder reports itself
 * present and GMS is available; otherwise the OSM one is used. Only the chosen provider lambda is
 * invoked.
 */
package ru.galrivio.location.internal.geocoder

import android.content.Context
import android.location.Geocoder
import me.tatarka.inject.annotations.Inject
import ru.galrivio.location.internal.utils.isGmsAvailable

internal class GeocoderFactory @Inject constructor(
    private val applicationContext: Context,
    private val androidGeocoder: () -> AndroidGeocoder,
    private val osmGeocoder: () -> OSMGeocoder,
) {

    fun create(): GeocoderApi {
        return if (Geocoder.isPresent() && isGmsAvailable(applicationContext)) {
            androidGeocoder()
        } else {
            osmGeocoder()
        }
    }
}
