/*
 * Serializable names and address parts of a placemark in one language; every field may be missing.
 */
package ru.galrivio.location.api.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class PlacemarkLocale(
    val name: String? = null,
    val country: String? = null,
    val administrativeArea: String? = null,
    val subAdministrativeArea: String? = null,
    val locality: String? = null,
    val subLocality: String? = null,
    val thoroughfare: String? = null,
    val subThoroughfare: String? = null,
)
