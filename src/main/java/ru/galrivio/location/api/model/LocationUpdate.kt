/*
 * Outcome of one location update: a fix wrapped in Success, or one of four objects naming why none
 * came.
 */
package ru.galrivio.location.api.model

import android.location.Location

public sealed interface LocationUpdate {
  public class Success(
    public val location: Location,
  ) : LocationUpdate

  public data object PermissionNotDetermined : LocationUpdate

  public data object PermissionDenied : LocationUpdate

  public data object LocationServiceDisabled : LocationUpdate

  public data object LocationUnavailable : LocationUpdate
}
