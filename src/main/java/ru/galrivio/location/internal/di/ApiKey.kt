/*
 * Typed wrapper for the time zone key string, kept as a plain String where possible.
 */
package ru.galrivio.location.internal.di

import kotlin.jvm.JvmInline

@JvmInline
value class ApiKey(
    val value: String,
)
