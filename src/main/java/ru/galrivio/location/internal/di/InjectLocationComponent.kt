/*
 * Implements the location component by building each dependency on first request and caching it in
 * a per-instance LazyMap keyed by the type's qualified name. Every property getter goes through
 * that map, so the graph is wired lazily. Asking for geocoderManager builds the geocoder API and
 * the time zone client, and asking for locationManager builds the permission manager and, through
 * it, location storage. Objects built for one property are the same ones other properties receive;
 * for example, both sync managers get one coroutine scope. Platform-specific clients, GPS enablers
 * and geocoders reach their factories as lambdas, so only what a factory invokes is ever
 * constructed.
 */
package ru.galrivio.location.internal.di

import android.content.Context

import kotlin.reflect.KClass

import kotlinx.coroutines.CoroutineScope

import me.tatarka.inject.internal.LazyMap
import me.tatarka.inject.internal.ScopedComponent

import ru.galrivio.iatimezone.api.IATimeZone
import ru.galrivio.location.api.GeocoderManager
import ru.galrivio.location.api.LocationAnalyticsService
import ru.galrivio.location.api.LocationManager
import ru.galrivio.location.api.LocationPermissionManager
import ru.galrivio.location.internal.LocationAnalytics
import ru.galrivio.location.internal.client.AospLocationClient
import ru.galrivio.location.internal.client.GmsLocationClient
import ru.galrivio.location.internal.client.HmsLocationClient
import ru.galrivio.location.internal.client.LocationClientFactory
import ru.galrivio.location.internal.data.api.OSMGeocoderApi
import ru.galrivio.location.internal.data.storage.LocationStorage
import ru.galrivio.location.internal.data.storage.automatic.location.update.AutomaticLocationUpdateStorage
import ru.galrivio.location.internal.data.storage.automatic.location.update.sharing.AutomaticLocationUpdateSyncManager
import ru.galrivio.location.internal.data.storage.placemark.PlacemarkStorage
import ru.galrivio.location.internal.data.storage.placemark.sharing.PlacemarkSyncManager
import ru.galrivio.location.internal.geocoder.AndroidGeocoder
import ru.galrivio.location.internal.geocoder.GeocoderApi
import ru.galrivio.location.internal.geocoder.GeocoderFactory
import ru.galrivio.location.internal.geocoder.OSMGeocoder
import ru.galrivio.location.internal.permission.AospGpsEnable
import ru.galrivio.location.internal.permission.GmsGpsEnable
import ru.galrivio.location.internal.permission.GpsEnableFactory
import ru.galrivio.location.internal.permission.HmsGpsEnable

/**
 * Takes the same three constructor values as its base and inherits their providers;
 * ScopedComponent requires the _scoped cache below.
 */
internal class InjectLocationComponent(
    applicationContext: Context,
    locationAnalyticsService: LocationAnalyticsService?,
    apiKey: ApiKey,
) : LocationComponent(applicationContext, locationAnalyticsService, apiKey), ScopedComponent {

    /**
     * There is one cache per component instance, so two components made with create hold separate
     * singletons, including separate coroutine scopes and storages.
     */
    override val _scoped: LazyMap = LazyMap()

    /**
     * Only this class reads it. Analytics takes its tag and geocoderManager wraps it, and both get
     * the same cached instance.
     */
    private val geocoderApi: GeocoderApi
        get() = _scoped.get("ru.galrivio.location.`internal`.geocoder.GeocoderApi") {
            // AndroidGeocoder and OSMGeocoder are passed as lambdas, so neither is built here;
            // each is constructed only if the factory invokes its lambda.
            provideGeocoderApi(
                GeocoderFactory(
                    applicationContext,
                    { AndroidGeocoder(applicationContext) },
                    {
                        // The OSM HTTP service is cached under its own key, so every OSMGeocoder
                        // built from this lambda shares one service.
                        OSMGeocoder(
                            _scoped.get<OSMGeocoderApi>("ru.galrivio.location.`internal`.`data`.api.OSMGeocoderApi") {
                                provideOSMService()
                            },
                        )
                    },
                ),
            )
        }

    /**
     * Shared by both sync managers, which therefore run under one SupervisorJob and report
     * uncaught failures through the same handler.
     */
    override val coroutineScope: CoroutineScope
        get() = _scoped.get("kotlinx.coroutines.CoroutineScope") {
            provideCoroutineScope(locationAnalyticsService)
        }

    /**
     * Reading this property forces the geocoder to be built, because the analytics tag prefix
     * comes from the geocoder's tag.
     */
    override val analytics: LocationAnalytics?
        get() = _scoped.get("ru.galrivio.location.`internal`.LocationAnalytics?") {
            provideLocationAnalytics(geocoderApi)
        }

    /**
     * This is the same instance the permission manager below receives.
     */
    override val locationStorage: LocationStorage
        get() = _scoped.get("ru.galrivio.location.`internal`.`data`.storage.LocationStorage") {
            LocationStorage(applicationContext)
        }

    override val placemarkStorage: PlacemarkStorage
        get() = _scoped.get("ru.galrivio.location.`internal`.`data`.storage.placemark.PlacemarkStorage") {
            PlacemarkStorage(applicationContext)
        }

    override val automaticLocationUpdateStorage: AutomaticLocationUpdateStorage
        get() = _scoped.get(
            "ru.galrivio.location.`internal`.`data`.storage.automatic.location.update.AutomaticLocationUpdateStorage",
        ) {
            AutomaticLocationUpdateStorage(applicationContext)
        }

    /**
     * Built from the cached placemark storage and scope. It gets the raw nullable analytics
     * service, not the LocationAnalytics wrapper.
     */
    override val placemarkSyncManager: PlacemarkSyncManager
        get() = _scoped.get(
            "ru.galrivio.location.`internal`.`data`.storage.placemark.sharing.PlacemarkSyncManager",
        ) {
            PlacemarkSyncManager(
                applicationContext,
                placemarkStorage,
                coroutineScope,
                locationAnalyticsService,
            )
        }

    override val automaticLocationUpdateSyncManager: AutomaticLocationUpdateSyncManager
        get() = _scoped.get(
            "ru.galrivio.location.`internal`.`data`.storage.automatic.location.update.sharing.AutomaticLocationUpdateSyncManager",
        ) {
            AutomaticLocationUpdateSyncManager(
                applicationContext,
                automaticLocationUpdateStorage,
                coroutineScope,
                locationAnalyticsService,
            )
        }

    /**
     * The GMS, HMS and AOSP enablers reach the factory as lambdas. create() is then called on the
     * factory once, because the resulting manager is cached.
     */
    override val locationPermissionManager: LocationPermissionManager
        get() = _scoped.get("ru.galrivio.location.api.LocationPermissionManager") {
            provideLocationPermissionManager(
                locationStorage,
                GpsEnableFactory(
                    applicationContext,
                    { GmsGpsEnable(applicationContext) },
                    { HmsGpsEnable(applicationContext) },
                    { AospGpsEnable() },
                ),
            )
        }

    /**
     * Requesting the location manager first builds the permission manager, which in turn builds
     * location storage. All three share instances with the direct properties.
     */
    override val locationManager: LocationManager
        get() = _scoped.get("ru.galrivio.location.api.LocationManager") {
            provideLocationManager(
                LocationClientFactory(
                    applicationContext,
                    { GmsLocationClient(applicationContext) },
                    { HmsLocationClient(applicationContext) },
                    { AospLocationClient(applicationContext) },
                ),
                locationPermissionManager,
            )
        }

    override val geocoderManager: GeocoderManager
        get() = _scoped.get("ru.galrivio.location.api.GeocoderManager") {
            provideGeocoderManager(
                geocoderApi,
                _scoped.get<IATimeZone>("ru.galrivio.iatimezone.api.IATimeZone") {
                    provideIATimeZone()
                },
            )
        }
}

/**
 * Lets callers write LocationComponent::class.create(...) and receive this implementation, typed
 * as the abstract component.
 */
internal fun KClass<LocationComponent>.create(
    applicationContext: Context,
    locationAnalyticsService: LocationAnalyticsService?,
    apiKey: ApiKey,
): LocationComponent = InjectLocationComponent(applicationContext, locationAnalyticsService, apiKey)
