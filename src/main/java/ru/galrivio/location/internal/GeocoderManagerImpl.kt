/*
 * Turns a device location into a Placemark by reverse geocoding through the injected GeocoderApi.
 * It also wraps reverse and search calls so that errors come back as failed Result values and are
 * logged. resolvePlacemark picks a strategy by geocoder type: the Android geocoder is queried in
 * English and, at the same time, in the system language; the OSM geocoder is queried only in
 * English; any other geocoder gets no lookup. aggregatePlacemark then merges whatever came back
 * into one Placemark.
 */
package ru.galrivio.location.internal

import android.location.Location
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import me.tatarka.inject.annotations.Inject
import ru.galrivio.iatimezone.api.IATimeZone
import ru.galrivio.location.api.GeocoderManager
import ru.galrivio.location.api.LocationAnalyticsService
import ru.galrivio.location.api.model.Coordinates
import ru.galrivio.location.api.model.Placemark
import ru.galrivio.location.api.model.PlacemarkLocale
import ru.galrivio.location.api.model.Region
import ru.galrivio.location.internal.geocoder.AndroidGeocoder
import ru.galrivio.location.internal.geocoder.GeocoderApi
import ru.galrivio.location.internal.geocoder.OSMGeocoder

@Inject
internal class GeocoderManagerImpl(private val geocoder: GeocoderApi, private val analyticsService: LocationAnalyticsService?, private val iaTimeZone: IATimeZone) : GeocoderManager {

  override suspend fun resolvePlacemark(location: Location): Placemark {
    val systemLocale = Locale.getDefault()
    // An unrecognised geocoder yields null to null, so aggregatePlacemark builds the Placemark
    // from the raw location alone.
    val (placemarkEN, placemarkLocale) = if (geocoder is AndroidGeocoder) {
      val isSystemEnglish = systemLocale.language == Locale.ENGLISH.language
      coroutineScope {
        val placemarkEN = async { reverse(location, Locale.ENGLISH) }
        // With an English system locale a second lookup would duplicate the first, so it is
        // skipped and placemarkLocale stays null.
        val placemarkLocale = if (!isSystemEnglish) {
          async { reverse(location, systemLocale) }
        } else null
        placemarkEN.await() to placemarkLocale?.await()
      }
    } else if (geocoder is OSMGeocoder) {
      reverse(location, Locale.ENGLISH) to null
    } else null to null
    return aggregatePlacemark(
      location = location,
      placemarkEN = placemarkEN?.getOrNull(),
      placemarkLocale = placemarkLocale?.getOrNull(),
    )
  }

  override suspend fun reverse(location: Location, locale: Locale): Result<Placemark> {
    val start = System.currentTimeMillis()
    val result = try {
      Result.success(geocoder.reverse(location, locale))
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Result.failure(e)
    }
    return result
      .onFailure {
        analyticsService?.crashLog(
          "Failed to reverse. Geocoder: ${geocoder.tag}, location: $location," +
                  "language: ${locale.language}," +
                  "delay: ${System.currentTimeMillis() - start}"
        )
        analyticsService?.nonFatal(it)
      }
  }

  override suspend fun search(query: String, locale: Locale, maxResults: Int): Result<List<Placemark>> {
    val start = System.currentTimeMillis()
    val result = try {
      Result.success(geocoder.search(query = query, locale = locale, maxResult = maxResults))
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Result.failure(e)
    }
    return result
      .onFailure {
        analyticsService?.crashLog(
          "Failed to search. Geocoder: ${geocoder.tag}, query: $query, " +
                  "language:${locale.language}, " +
                  "delay: ${System.currentTimeMillis() - start}"
        )
        analyticsService?.nonFatal(it)
      }
  }

  override fun aggregatePlacemark(
    location: Location,
    placemarkEN: Placemark?,
    placemarkLocale: Placemark?,
  ): Placemark {
    // Coordinates come from the English result first, then the localized one, and only then from
    // the raw location, with altitude forced to 0.0.
    val coordinates = placemarkEN?.coordinates
      ?: placemarkLocale?.coordinates
      ?: Coordinates(latitude = location.latitude, longitude = location.longitude, altitude = 0.0)
    // Localized entries are inserted first, so for a language key present in both maps the
    // localized values win and only their null fields are filled from English. Languages found
    // only in the English result are added as they are.
    val locales = buildMap {
      placemarkLocale?.locales?.let { putAll(it) }
      placemarkEN?.locales?.let { enLocales ->
        enLocales.forEach { (lang, enLocale) ->
          merge(lang, enLocale) { existing, en -> existing.filledFrom(en) }
        }
      }
    }
    // A failed time zone lookup and a zone id that ZoneId.of rejects both fall back to the system
    // default zone.
    val zoneId = iaTimeZone.get(coordinates.toLocation())
      .getOrNull()
      ?.let { zoneId -> runCatching { ZoneId.of(zoneId) }.getOrNull() }
      ?: ZoneId.systemDefault()
    // A region is built only when both results are present. Through resolvePlacemark this means
    // the OSM geocoder and English system locales always get a null region.
    val region = if (placemarkEN == null || placemarkLocale == null) null
    else Region.createRegion(center = coordinates, radius = 100)

    // The country code prefers the English result, and the timestamp marks when this merge
    // happened.
    return Placemark(
      countryCode = placemarkEN?.countryCode ?: placemarkLocale?.countryCode,
      coordinates = coordinates,
      timeZone = zoneId,
      region = region,
      locales = locales,
      timestamp = Instant.now(),
    )
  }

  // Missing fields are taken from the English locale.
  private fun PlacemarkLocale.filledFrom(
    en: PlacemarkLocale,
  ): PlacemarkLocale = PlacemarkLocale(
    name = name ?: en.name,
    country = country ?: en.country,
    administrativeArea = administrativeArea ?: en.administrativeArea,
    subAdministrativeArea = subAdministrativeArea ?: en.subAdministrativeArea,
    locality = locality ?: en.locality,
    subLocality = subLocality ?: en.subLocality,
    thoroughfare = thoroughfare ?: en.thoroughfare,
    subThoroughfare = subThoroughfare ?: en.subThoroughfare,
  )
}
