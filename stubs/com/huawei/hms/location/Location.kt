/*
 * Stand-in for HMS Core's Location Kit (com.huawei.hms.location), which no registry here serves and
 * which needs HMS Core on the device. It takes its fixes and its settings answer from the platform
 * LocationManager, so the library's HMS path runs wherever that manager does.
 */
package com.huawei.hms.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import com.huawei.hmf.tasks.Task
import com.huawei.hms.common.ApiException
import com.huawei.hms.common.ResolvableApiException

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
    fun getSettingsClient(context: Context) = SettingsClient(context)
}

class LocationRequest {
    @set:JvmName("priorityValue")
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY
    var interval: Long = 3_600_000L
        private set
    var numUpdates: Int = Int.MAX_VALUE
        private set
    var expirationDuration: Long = Long.MAX_VALUE
        private set
    var smallestDisplacement: Float = 0f
        private set

    fun setPriority(priority: Int) = apply { this.priority = priority }
    fun setInterval(interval: Long) = apply { this.interval = interval }
    fun setNumUpdates(numUpdates: Int) = apply { this.numUpdates = numUpdates }
    fun setExpirationDuration(duration: Long) = apply { expirationDuration = duration }
    fun setSmallestDisplacement(meters: Float) = apply { smallestDisplacement = meters }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
        const val PRIORITY_LOW_POWER = 104
        const val PRIORITY_NO_POWER = 105

        @JvmStatic
        fun create() = LocationRequest()
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) = Unit
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /**
     * The newest fix that an enabled provider has cached, or null.
     */
    val lastLocation: Task<Location?>
        get() = Task.success(
            locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.elapsedRealtimeNanos },
        )

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        // Priority only chooses between the passive provider and the other enabled platform
        // providers here. HMS Core instead serves fused fixes from its own service.
        val providers = locationManager.getProviders(true).filter {
            (it == LocationManager.PASSIVE_PROVIDER) == (request.priority == LocationRequest.PRIORITY_NO_POWER)
        }
        if (providers.isEmpty()) return Task.failure(ApiException(LOCATION_DISABLED, "No location provider is enabled"))
        var remaining = request.numUpdates
        val listener = LocationListener { location ->
            callback.onLocationResult(LocationResult(listOf(location)))
            if (--remaining == 0) removeLocationUpdates(callback)
        }
        listeners.put(callback, listener)?.let(locationManager::removeUpdates)
        providers.forEach {
            locationManager.requestLocationUpdates(it, request.interval, request.smallestDisplacement, listener, looper)
        }
        if (request.expirationDuration != Long.MAX_VALUE) {
            Handler(looper).postDelayed({ removeLocationUpdates(callback) }, request.expirationDuration)
        }
        return Task.success(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let(locationManager::removeUpdates)
        return Task.success(null)
    }
}

class LocationSettingsRequest private constructor(val requests: List<LocationRequest>, val alwaysShow: Boolean) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()
        private var alwaysShow = false

        fun addLocationRequest(request: LocationRequest) = apply { requests += request }
        fun setAlwaysShow(alwaysShow: Boolean) = apply { this.alwaysShow = alwaysShow }
        fun build() = LocationSettingsRequest(requests.toList(), alwaysShow)
    }
}

class LocationSettingsResponse

class SettingsClient(private val context: Context) {
    /**
     * Satisfied while device location is on; otherwise resolvable through the location settings.
     */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        // The request, including its alwaysShow flag, is not consulted: any request is satisfied
        // while device location is on. HMS Core checks the settings against what the request's
        // location requests need.
        val locationManager = context.getSystemService(LocationManager::class.java)
        if (LocationManagerCompat.isLocationEnabled(locationManager)) return Task.success(LocationSettingsResponse())
        val settings = PendingIntent.getActivity(
            context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE,
        )
        return Task.failure(ResolvableApiException(RESOLUTION_REQUIRED, "Location is off", settings))
    }
}

private const val RESOLUTION_REQUIRED = 6
private const val LOCATION_DISABLED = 10102
