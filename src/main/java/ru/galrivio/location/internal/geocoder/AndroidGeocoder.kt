/*
 * Turns coordinates into one placemark and text queries into placemark lists through the platform
 * Geocoder, creating a new Geocoder for the requested locale on every call. On API 33 and above,
 * the callback form of the platform call is bridged into the coroutine by a listener built on the
 * continuation. Older releases run the blocking form on the IO dispatcher. Every returned Address
 * is mapped by toPlacemark, so each result carries names for only one language.
 */
package ru.galrivio.location.internal.geocoder

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import androidx.annotation.RequiresApi
import java.io.IOException
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import me.tatarka.inject.annotations.Inject
import ru.galrivio.location.api.model.Coordinates
import ru.galrivio.location.api.model.Placemark
import ru.galrivio.location.api.model.PlacemarkLocale

internal class AndroidGeocoder @Inject constructor(
    private val context: Context,
) : GeocoderApi {

    /**
     * Fixed label for this implementation, exposed through GeocoderApi.
     */
    override val tag: String = "Android"

    /**
     * Asks for at most one address and returns it as a placemark. It throws NoSuchElementException
     * when nothing is found.
     */
    override suspend fun reverse(location: Location, locale: Locale): Placemark {
        // API 33+ provides a callback-based geocoder; older versions block, so run them on IO
        val addresses: List<Address>? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Suspends until the listener resumes with the address list or with an
                // IOException. No cancellation handler is registered, so cancelling the coroutine
                // does not stop the platform request.
                suspendCancellableCoroutine { continuation ->
                    val listener = continuation.asGeocodeListener()
                    Geocoder(context, locale).getFromLocation(
                        location.latitude,
                        location.longitude,
                        1,
                        listener
                    )
                }
            } else {
                withContext(Dispatchers.IO) {
                    // The deprecated blocking form returns a nullable list and may throw
                    // IOException, which reaches the caller unchanged.
                    Geocoder(context, locale).getFromLocation(
                        location.latitude,
                        location.longitude,
                        1
                    )
                }
            }
        // A null list and an empty list both end in the exception. A one-element list yields that
        // element's placemark.
        return addresses?.takeUnless { it.isEmpty() }?.first()?.toPlacemark(locale)
            ?: throw NoSuchElementException("Not found place by coordinates")
    }

    override suspend fun search(
        query: String,
        locale: Locale,
        maxResult: Int
    ): List<Placemark> {
        // maxResult is passed straight to the platform as its result cap. A null result becomes an
        // empty list, and an empty list passes through as is.
        val addresses: List<Address>? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                suspendCancellableCoroutine { continuation ->
                    val listener = continuation.asGeocodeListener()
                    Geocoder(context, locale).getFromLocationName(
                        query,
                        maxResult,
                        listener
                    )
                }
            } else {
                withContext(Dispatchers.IO) {
                    Geocoder(context, locale).getFromLocationName(query, maxResult)
                }
            }
        return addresses?.map { it.toPlacemark(locale) } ?: emptyList()
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun CancellableContinuation<List<Address>>.asGeocodeListener(): Geocoder.GeocodeListener {
        return object : Geocoder.GeocodeListener {
            /**
             * Each listener resumes the continuation once, either here with the list or in
             * onError.
             */
            override fun onGeocode(addresses: MutableList<Address>) {
                resume(addresses)
            }

            override fun onError(errorMessage: String?) {
                // A null error message becomes an IOException with an empty message.
                resumeWithException(IOException(errorMessage ?: ""))
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun Address.toPlacemark(locale: Locale): Placemark {
        // Most specific available area name
        val name = locality
            ?: subLocality
            ?: subAdminArea
            ?: adminArea

        return Placemark(
            countryCode = countryCode,
            coordinates = Coordinates(latitude, longitude, null),
            locales = mapOf(
                locale.language to PlacemarkLocale(
                    name = name,
                    country = countryName,
                    administrativeArea = adminArea,
                    subAdministrativeArea = subAdminArea,
                    locality = locality,
                    subLocality = subLocality,
                    thoroughfare = thoroughfare,
                    subThoroughfare = subThoroughfare
                )
            ),
            timestamp = Instant.now(),
        )
    }
}
