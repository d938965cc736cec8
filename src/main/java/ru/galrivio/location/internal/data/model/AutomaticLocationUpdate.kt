/*
 * Serializable record of an automatic location update flag with its timestamp.
 */
package ru.galrivio.location.internal.data.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
internal data class AutomaticLocationUpdate(
    val value: Boolean,
    val timestamp: Long
)
