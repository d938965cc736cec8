/*
 * Declares a Retrofit interface for a geocoding server. search turns a place name into matching
 * places, and reverse turns coordinates into one place. Both are suspend calls with nullable
 * results and share the JSON format and detail flags. Defaults fill every parameter except the
 * name or coordinates and the language.
 */
package ru.galrivio.location.internal.data.api

import retrofit2.http.GET
import retrofit2.http.Query
import ru.galrivio.location.internal.data.model.OSMPlaceDTO

/**
 * The leading slash makes these paths resolve from the host root, dropping any path segment of the
 * Retrofit base URL.
 */
private const val SEARCH = "/search"
private const val REVERSE = "/reverse"

/**
 * Query parameter names as sent on the wire, shared by both endpoints wherever they take the same
 * parameter.
 */
private const val FORMAT = "format"
private const val LATITUDE = "lat"
private const val LONGITUDE = "lon"
private const val ZOOM = "zoom"
private const val ADDRESS_DETAILS = "addressdetails"
private const val ACCEPT_LANGUAGE = "accept-language"
private const val EXTRA_TAGS = "extratags"
private const val NAME_DETAILS = "namedetails"
private const val LIMIT = "limit"
private const val FEATURE_TYPE = "featureType"
private const val DEDUPE = "dedupe"
private const val QUERY = "q"
private const val LAYER = "layer"

internal interface OSMGeocoderApi {

    /**
     * Process of geocoding, which takes input of textual description of a location and returns
     * latitude/longitude coordinates.
     */
    @GET(SEARCH)
    suspend fun search(
        @Query(QUERY) name: String,
        @Query(ACCEPT_LANGUAGE) acceptLanguage: String,
        @Query(FORMAT) format: String = "jsonv2",
        @Query(ADDRESS_DETAILS) addressDetails: Int = 1,
        @Query(LAYER) layer: String = "address",
        @Query(FEATURE_TYPE) featureType: String = "settlement",
        @Query(DEDUPE) deDupe: Int = 1,
        @Query(LIMIT) limit: Int = 40,
        @Query(EXTRA_TAGS) extraTags: Int = 1,
        @Query(NAME_DETAILS) nameDetails: Int = 1
    ): List<OSMPlaceDTO>?

    /**
     * Reverse geocoding process involves converting coordinates to an address.
     */
    @GET(REVERSE)
    suspend fun reverse(
        @Query(FORMAT) format: String = "jsonv2",
        @Query(LATITUDE) lat: Double,
        @Query(LONGITUDE) lon: Double,
        @Query(ACCEPT_LANGUAGE) acceptLanguage: String,
        @Query(ZOOM) zoom: Int = 13,
        @Query(ADDRESS_DETAILS) addressDetails: Int = 1,
        @Query(EXTRA_TAGS) extraTags: Int = 1,
        @Query(NAME_DETAILS) nameDetails: Int = 1
    ): OSMPlaceDTO?
}
