/*
 * Replacement for the maker's time zone library (ru.galrivio.iatimezone), which no registry here
 * serves: finds the zone of a point offline from timeshape's zone boundaries.
 */
package ru.galrivio.iatimezone.api

import android.content.Context
import android.location.Location
import net.iakovlev.timeshape.TimeZoneEngine

class IATimeZone private constructor() {

    /**
     * The zone id at the location, such as "Asia/Dubai"; a failure where no zone covers it.
     */
    fun get(location: Location): Result<String> = runCatching {
        engine.query(location.latitude, location.longitude)
            .orElseThrow { NoSuchElementException("No time zone at ${location.latitude}, ${location.longitude}") }
            .id
    }

    companion object {
        /**
         * The boundaries take seconds to load, so one engine serves every instance.
         */
        private val engine by lazy { TimeZoneEngine.initialize() }

        @Suppress("UNUSED_PARAMETER")
        fun initialize(context: Context, apiKey: String): IATimeZone = IATimeZone()
    }
}
