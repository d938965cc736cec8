/*
 * Describes one placemark's name and address parts as a kotlinx serializable data class.
 */
package ru.galrivio.location.internal.data.storage.placemark.legacy

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so input lacking any of these keys still decodes.
 */
@Serializable
@Keep
internal data class IPlacemarkLocale(
    val name: String? = null,
    val country: String? = null,
    val administrativeArea: String? = null,
    val subAdministrativeArea: String? = null,
    val subLocality: String? = null,
    val locality: String? = null,
)
