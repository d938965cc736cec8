/*
 * Priority levels for a location request, from highest accuracy down to passive.
 */
package ru.galrivio.location.api.model

public enum class LocationPriority {
  HIGH_ACCURACY,
  BALANCED,
  LOW_POWER,
  PASSIVE,
}
