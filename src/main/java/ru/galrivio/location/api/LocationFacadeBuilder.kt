/*
 * Collects an API key and an optional analytics callback, then builds the process-wide
 * LocationFacade. The first successful build creates a dependency component from the application
 * context, analytics and key, passes its managers, storages and coroutine scope to
 * LocationFacadeImpl, and caches the result in the companion object. Every later build, on any
 * builder, returns that cached facade.
 */
package ru.galrivio.location.api

import android.content.Context
import ru.galrivio.location.internal.LocationFacadeImpl
import ru.galrivio.location.internal.data.storage.LocationSharing
import ru.galrivio.location.internal.di.ApiKey
import ru.galrivio.location.internal.di.LocationComponent
import ru.galrivio.location.internal.di.create

class LocationFacadeBuilder(context: Context) {

    /**
     * Only the application context is stored, so the cached facade keeps no reference to the
     * context the caller passed in.
     */
    private val applicationContext: Context = context.applicationContext
    private var apiKey: String = ""
    private var analyticsService: LocationAnalyticsService? = null

    fun apiKey(apiKey: String): LocationFacadeBuilder {
        this.apiKey = apiKey
        return this
    }

    /**
     * Optional: pass analytics service to log crashes, non-fatals, etc.
     *
     * Example:
     * ```
     * class Analytics: ru.galrivio.location.api.LocationAnalyticsService {
     *   override fun logEvent(event: String, properties: List<Pair<String, Any?>>?) {
     *     FirebaseAnalytics.getInstance(context).logEvent(event, bundleOf(*properties.orEmpty().toTypedArray()))
     *   }
     *   override fun setUserProperties(properties: List<Pair<String, Any?>>) { /* no-op */ }
     *   override fun nonFatal(t: Throwable) { FirebaseCrashlytics.getInstance().recordException(t) }
     *   override fun crashLog(message: String) { FirebaseCrashlytics.getInstance().log(message) }
     * }
     * ```
     */
    fun analytics(service: LocationAnalyticsService): LocationFacadeBuilder {
        this.analyticsService = service
        return this
    }

    fun build(): LocationFacade {
        // This check runs on every call, even when an instance already exists. For example,
        // LocationFacadeBuilder(ctx).build() with no key throws while a cached facade is present.
        require(apiKey.isNotBlank()) { "apiKey must be set via apiKey()" }
        // Double-checked locking: the unlocked read serves the common path, and the second read
        // inside LOCK stops two threads that both saw null from creating two facades. Once an
        // instance exists, the key and analytics on this builder are ignored.
        return instance ?: synchronized(LOCK) {
            instance ?: createInstance(apiKey).also {
                instance = it
            }
        }
    }

    private fun createInstance(apiKey: String): LocationFacade {
        // Analytics is registered in LocationSharing before the component is created. The value is
        // null when analytics() was never called.
        LocationSharing.analytics = analyticsService
        val component = LocationComponent::class.create(
            applicationContext,
            analyticsService,
            ApiKey(apiKey),
        )
        return LocationFacadeImpl(
            applicationContext = applicationContext,
            placemarkSyncManager = component.placemarkSyncManager,
            automaticLocationUpdateSyncManager = component.automaticLocationUpdateSyncManager,
            geocoderManager = component.geocoderManager,
            permissionManager = component.locationPermissionManager,
            locationManager = component.locationManager,
            placemarkStorage = component.placemarkStorage,
            automaticLocationUpdateStorage = component.automaticLocationUpdateStorage,
            analytics = component.analytics,
            coroutineScope = component.coroutineScope,
        )
    }

    companion object {
        private val LOCK = Any()

        @Volatile
        var instance: LocationFacade? = null
            /**
             * Only build assigns it, and no code in this class resets it.
             */
            private set
    }
}
