/*
 * Single entry point that exposes the geocoder, permission and location managers together with the
 * current placemark and the automatic-update setting.
 */
package ru.galrivio.location.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import ru.galrivio.location.api.model.Placemark

interface LocationFacade {
    val geocoderManager: GeocoderManager
    val permissionManager: LocationPermissionManager
    val locationManager: LocationManager

    /**
     * Последнее значение placemark (адреса).
     */
    val placemark: StateFlow<Placemark?>

    /**
     * This is a plain Flow rather than a StateFlow, so it has no synchronous current value and
     * must be collected to read the setting.
     */
    val automaticLocationUpdate: Flow<Boolean>
    suspend fun setPlacemark(placemark: Placemark)
    suspend fun setAutomaticLocationUpdate(value: Boolean)
    suspend fun updateLocation(): Placemark?
}
