/*
 * Declares the location module's dependency graph for kotlin-inject. It sets out the constructor
 * values, the provider methods that turn factories and settings into the public managers, and the
 * abstract properties callers read. Providers marked Singleton are built once per component and
 * reused, so the geocoder, coroutine scope, HTTP service and time zone client each exist once.
 * Platform choice is left to the factories' create() calls, while this class fixes how their
 * results are combined with storage, analytics and the API key.
 */
package ru.galrivio.location.internal.di

import android.content.Context

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import me.tatarka.inject.annotations.Component
import me.tatarka.inject.annotations.Provides

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import ru.galrivio.iatimezone.api.IATimeZone
import ru.galrivio.location.api.GeocoderManager
import ru.galrivio.location.api.LocationAnalyticsService
import ru.galrivio.location.api.LocationManager
import ru.galrivio.location.api.LocationPermissionManager
import ru.galrivio.location.internal.GeocoderManagerImpl
import ru.galrivio.location.internal.LocationAnalytics
import ru.galrivio.location.internal.LocationManagerImpl
import ru.galrivio.location.internal.LocationPermissionManagerImpl
import ru.galrivio.location.internal.client.LocationClientFactory
import ru.galrivio.location.internal.data.api.OSMGeocoderApi
import ru.galrivio.location.internal.data.storage.LocationStorage
import ru.galrivio.location.internal.data.storage.automatic.location.update.AutomaticLocationUpdateStorage
import ru.galrivio.location.internal.data.storage.automatic.location.update.sharing.AutomaticLocationUpdateSyncManager
import ru.galrivio.location.internal.data.storage.placemark.PlacemarkStorage
import ru.galrivio.location.internal.data.storage.placemark.sharing.PlacemarkSyncManager
import ru.galrivio.location.internal.geocoder.GeocoderApi
import ru.galrivio.location.internal.geocoder.GeocoderFactory
import ru.galrivio.location.internal.permission.GpsEnableFactory

/**
 * The constructor values are exposed as providers through their getters, so the nullable analytics
 * service and the key can be injected into providers such as provideCoroutineScope.
 */
@Component
@Singleton
internal abstract class LocationComponent(
    @get:Provides
    val applicationContext: Context,
    @get:Provides
    val locationAnalyticsService: LocationAnalyticsService?,
    @get:Provides
    val apiKey: ApiKey,
) {

    /**
     * Builds the scope that both sync managers launch on.
     */
    @Singleton
    @Provides
    fun provideCoroutineScope(
        analyticsService: LocationAnalyticsService?,
    ): CoroutineScope {
        // SupervisorJob keeps one failed child from cancelling the others, and work runs on
        // Dispatchers.Default. The handler passes uncaught exceptions from launched coroutines to
        // nonFatal, and it does nothing when no analytics service was given.
        return CoroutineScope(
            SupervisorJob()
                .plus(Dispatchers.Default)
                .plus(
                    CoroutineExceptionHandler { _, throwable ->
                        analyticsService?.nonFatal(throwable)
                    },
                ),
        )
    }

    @Provides
    @Singleton
    fun provideLocationPermissionManager(
        locationStorage: LocationStorage,
        factory: GpsEnableFactory,
    ): LocationPermissionManager {
        // create() picks the GPS enabler once; because this provider is a singleton, that enabler
        // stays for the component's lifetime.
        return LocationPermissionManagerImpl(
            applicationContext = applicationContext,
            locationStorage = locationStorage,
            gpsEnable = factory.create(),
        )
    }

    @Singleton
    @Provides
    protected fun provideLocationManager(
        factory: LocationClientFactory,
        locationPermissionManager: LocationPermissionManager,
    ): LocationManager {
        // The factory chooses the location client once, and location requests are paired with the
        // permission manager supplied here.
        return LocationManagerImpl(
            locationClient = factory.create(),
            locationPermissionManager = locationPermissionManager,
        )
    }

    @Singleton
    @Provides
    protected fun provideGeocoderApi(factory: GeocoderFactory): GeocoderApi {
        // Whatever geocoder the factory returns becomes the single one shared by analytics and the
        // geocoder manager.
        return factory.create()
    }

    @Singleton
    @Provides
    protected fun provideGeocoderManager(
        geocoderApi: GeocoderApi,
        iaTimeZone: IATimeZone,
    ): GeocoderManager {
        // Pairs the raw analytics service, which may be null, with the shared geocoder and time
        // zone client.
        return GeocoderManagerImpl(
            geocoder = geocoderApi,
            analyticsService = locationAnalyticsService,
            iaTimeZone = iaTimeZone,
        )
    }

    @Singleton
    @Provides
    protected fun provideIATimeZone(): IATimeZone {
        // This is the only place the ApiKey value is read, and initialize runs once per component
        // because the result is cached.
        return IATimeZone.initialize(
            context = applicationContext,
            apiKey = apiKey.value,
        )
    }

    @Singleton
    @Provides
    protected fun provideLocationAnalytics(
        geocoder: GeocoderApi,
    ): LocationAnalytics? {
        // Yields null when no analytics service was given. Otherwise the tag prefix comes from the
        // chosen geocoder, so events carry the tag of the geocoder in use.
        return locationAnalyticsService?.let {
            LocationAnalytics(
                analyticsService = locationAnalyticsService,
                geocoderTag = geocoder.tag,
            )
        }
    }

    @Singleton
    @Provides
    protected fun provideOSMService(): OSMGeocoderApi {
        val logging = HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.NONE)

        // header() replaces any User-Agent already set, so every request carries the constant
        // below. This interceptor is added before logging, so logged requests would show the
        // header.
        val userAgent = Interceptor { chain ->
            val request = chain.request()
                .newBuilder()
                .header("User-Agent", OSM_USER_AGENT)
                .build()
            chain.proceed(request)
        }

        // A connect may take 10 s and each read 15 s, but the whole call is capped at 20 s. So an
        // 8 s connect followed by a 14 s read still fails at 20 s.
        val client = OkHttpClient.Builder()
            .addInterceptor(userAgent)
            .addInterceptor(logging)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()

        // Gson converts the responses, and the service is created from OSMGeocoderApi's interface
        // against the Nominatim host, which the system property OSM_BASE_URL_PROPERTY may replace.
        return Retrofit.Builder()
            .baseUrl(System.getProperty(OSM_BASE_URL_PROPERTY, "https://nominatim.openstreetmap.org"))
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(OSMGeocoderApi::class.java)
    }

    /**
     * These are the entry points callers read, and each one is served from the component's cache.
     */
    abstract val locationStorage: LocationStorage
    abstract val locationManager: LocationManager
    abstract val placemarkStorage: PlacemarkStorage
    abstract val geocoderManager: GeocoderManager
    abstract val coroutineScope: CoroutineScope
    abstract val analytics: LocationAnalytics?
    abstract val placemarkSyncManager: PlacemarkSyncManager
    abstract val locationPermissionManager: LocationPermissionManager
    abstract val automaticLocationUpdateStorage: AutomaticLocationUpdateStorage
    abstract val automaticLocationUpdateSyncManager: AutomaticLocationUpdateSyncManager

    companion object {
        const val OSM_BASE_URL_PROPERTY = "ru.galrivio.location.osm.baseUrl"

        /**
         * Sent as the User-Agent header on every OSM geocoding request.
         */
        private const val OSM_USER_AGENT =
            "ExampleApp/1.0 (https://geo-client.example; support@geo-client.example)"
    }
}
