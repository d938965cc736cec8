/*
 * Serializable latitude, longitude and optional altitude that can be turned into an Android
 * Location on demand.
 */
package ru.galrivio.location.api.model

import android.location.Location
import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
public data class Coordinates(
  public val latitude: Double,
  public val longitude: Double,
  public val altitude: Double?,
) {
  public fun toLocation(): Location {
    return Location("location").also {
      with(it) {
        this.latitude = this@Coordinates.latitude
        this.longitude = this@Coordinates.longitude
        // A null altitude is written as 0.0, so Coordinates(55.0, 37.0, null) yields a Location
        // with altitude 0.0.
        this.altitude = this@Coordinates.altitude ?: 0.0
      }
    }
  }
}
