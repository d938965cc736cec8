/*
 * Exception type carrying a message, intended for the case of no results.
 */
package ru.galrivio.location.internal.geocoder

internal class OSMNoResultException(message: String) : Exception(message)
