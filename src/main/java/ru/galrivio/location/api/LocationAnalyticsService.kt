/*
 * Callback contract through which the location module reports events, user properties, non-fatal
 * errors and crash-log messages.
 */
package ru.galrivio.location.api

interface LocationAnalyticsService {
    fun logEvent(event: String, properties: List<Pair<String, Any?>>? = null)
    fun setUserProperties(properties: List<Pair<String, Any?>>)
    fun nonFatal(t: Throwable)
    fun crashLog(message: String)
}
