/*
 * One place in a Nominatim jsonv2 answer, as Gson reads it: coordinates come as strings, and a
 * failed lookup carries only error.
 */
package ru.galrivio.location.internal.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class OSMPlaceDTO(
    val lat: String? = null,
    val lon: String? = null,
    val error: String? = null,
    val importance: Double? = null,
    val category: String? = null,
    val type: String? = null,
    @SerializedName("addresstype") val addressType: String? = null,
    @SerializedName("osm_type") val osmType: String? = null,
    val name: String? = null,
    @SerializedName("namedetails") val nameDetails: Map<String, String>? = null,
    @SerializedName("extratags") val extraTags: Map<String, String>? = null,
    val address: OSMAddressDTO? = null,
)

/**
 * Address levels of one place, each a plain string or null. The snake_case keys are mapped through
 * SerializedName and the rest match by field name. City, town, village, hamlet and similar fields
 * are separate levels that a single answer may fill in any combination.
 */
@Keep
internal data class OSMAddressDTO(
    @SerializedName("country_code") val countryCode: String? = null,
    val country: String? = null,
    val state: String? = null,
    val province: String? = null,
    val region: String? = null,
    val county: String? = null,
    @SerializedName("state_district") val stateDistrict: String? = null,
    val district: String? = null,
    val city: String? = null,
    val town: String? = null,
    val village: String? = null,
    val hamlet: String? = null,
    val croft: String? = null,
    @SerializedName("isolated_dwelling") val isolatedDwelling: String? = null,
    val municipality: String? = null,
    val suburb: String? = null,
    @SerializedName("city_district") val cityDistrict: String? = null,
    val borough: String? = null,
    val neighbourhood: String? = null,
    val quarter: String? = null,
    val subdivision: String? = null,
    val residential: String? = null,
)
