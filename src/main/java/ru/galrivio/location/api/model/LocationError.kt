/*
 * Exceptions with fixed messages for each way a location request can fail. Being sealed, they can
 * be handled exhaustively in a when.
 */
package ru.galrivio.location.api.model

public sealed class LocationError(message: String) : Exception(message) {
  public class PermissionNotDetermined : LocationError("Location permission not determined.")
  public class PermissionDenied : LocationError("Location permission denied.")
  public class LocationServiceDisabled : LocationError("Location services denied.")
  public class TimeOut : LocationError("Location request timed out.")
  public class LocationUnknown : LocationError("Unable to determine location.")
}
