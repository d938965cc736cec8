package ru.galrivio.location.internal.data.storage.placemark.legacy

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Legacy stored location model.
 */
@Keep
@Serializable
internal data class ILocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double? = null,
)
