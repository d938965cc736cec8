/*
 * A closed set of location permission states, where the two authorized cases also carry coarse or
 * fine accuracy. Companion extensions answer common questions without matching on the type.
 */
package ru.galrivio.location.api.model

public sealed interface LocationAuthorizationStatus {

  public companion object {
    /**
     * True for both authorized cases whatever their accuracy, so a coarse grant still counts as
     * authorized.
     */
    public fun LocationAuthorizationStatus.authorized(): Boolean =
      this is AuthorizedWhenInUse || this is AuthorizedAlways

    public fun LocationAuthorizationStatus.authorizedWhenInUse(): Boolean =
      this is AuthorizedWhenInUse

    public fun LocationAuthorizationStatus.authorizedAlways(): Boolean =
      this is AuthorizedAlways

    public fun LocationAuthorizationStatus.serviceDisabled(): Boolean =
      this is ServicesDisabled
  }

  public data object NotDetermined : LocationAuthorizationStatus

  public data class AuthorizedWhenInUse(
    public val accuracy: Accuracy
  ) : LocationAuthorizationStatus

  public data class AuthorizedAlways(
    public val accuracy: Accuracy
  ) : LocationAuthorizationStatus

  public data object Denied : LocationAuthorizationStatus

  public data object ServicesDisabled : LocationAuthorizationStatus

  public enum class Accuracy {
    COARSE,
    FINE,
  }
}
