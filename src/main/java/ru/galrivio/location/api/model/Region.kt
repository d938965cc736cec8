/*
 * Represents a serializable circular area, given as center coordinates and a radius, and tests
 * whether an Android Location lies inside it by measuring the distance from the center.
 */
package ru.galrivio.location.api.model

import android.location.Location
import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class Region(
    val center: Coordinates,
    val radius: Int
) {

    // Radius is compared against the distance in meters.
    fun contains(location: Location): Boolean {
        // distanceBetween writes its result into this array, and index 0 holds the distance.
        val distance = FloatArray(1)
        Location.distanceBetween(
            center.latitude,
            center.longitude,
            location.latitude,
            location.longitude,
            distance
        )
        // A point exactly on the edge counts as inside.
        return distance[0] <= radius
    }

    companion object {
        /**
         * With no radius given, the region is 50 meters wide from its center.
         */
        internal fun createRegion(center: Coordinates, radius: Int = 50): Region {
            return Region(center, radius)
        }
    }
}
