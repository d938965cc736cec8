/*
 * Serializable latitude/longitude bounding box given by its northeast and southwest corners.
 */
package ru.galrivio.location.internal.data.storage.placemark.legacy

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
internal data class IRegion(
    val northeastLat: Double,
    val northeastLng: Double,
    val southwestLat: Double,
    val southwestLng: Double
)
