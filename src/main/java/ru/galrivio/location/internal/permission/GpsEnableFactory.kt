/*
 * Chooses which GpsEnable to use by probing services in a fixed order: GMS first, then HMS, then
 * the AOSP fallback. Each one is injected as a lambda, so only the chosen one is built.
 */
package ru.galrivio.location.internal.permission

import android.content.Context

import me.tatarka.inject.annotations.Inject

import ru.galrivio.location.internal.utils.isGmsAvailable
import ru.galrivio.location.internal.utils.isHmsAvailable

/**
 * Factory to create the appropriate GPS enable implementation.
 */
@Inject
internal class GpsEnableFactory(
    private val context: Context,
    private val gmsGpsClient: () -> GmsGpsEnable,
    private val hmsGpsClient: () -> HmsGpsEnable,
    private val aospGpsClient: () -> AospGpsEnable,
) {
    fun create(): GpsEnable =
        when {
            // A device with both GMS and HMS always gets the GMS path.
            isGmsAvailable(context) -> gmsGpsClient()
            isHmsAvailable(context) -> hmsGpsClient()
            else -> aospGpsClient()
        }
}
