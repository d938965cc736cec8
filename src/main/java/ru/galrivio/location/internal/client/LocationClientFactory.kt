/*
 * Selects a LocationClient at each create call by checking provider availability in a fixed order.
 */
package ru.galrivio.location.internal.client

import android.content.Context
import me.tatarka.inject.annotations.Inject
import ru.galrivio.location.internal.utils.isGmsAvailable
import ru.galrivio.location.internal.utils.isHmsAvailable

/**
 * Picks the GMS client if Google Play services are available, then the HMS client, and
 * otherwise the AOSP client.
 */
internal class LocationClientFactory @Inject constructor(
    private val applicationContext: Context,
    private val gmsLocationClient: () -> GmsLocationClient,
    private val hmsLocationClient: () -> HmsLocationClient,
    private val aospLocationClient: () -> AospLocationClient,
) {
    /**
     * The clients are injected as lambdas, so only the chosen one is built. Availability is
     * re-checked on every call.
     */
    fun create(): LocationClient = when {
        isGmsAvailable(applicationContext) -> gmsLocationClient()
        isHmsAvailable(applicationContext) -> hmsLocationClient()
        else -> aospLocationClient()
    }
}
