/*
 * Tells which vendor location services the device has, and waits on an HMS task from a coroutine.
 */
package ru.galrivio.location.internal.utils

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hmf.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * True when Google Play services are installed and usable; any failure of the check gives false.
 */
internal fun isGmsAvailable(context: Context): Boolean = runCatching {
    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
}.getOrDefault(false)

/**
 * True when HMS Core (package com.huawei.hwid) is installed; any failure of the check gives false.
 */
internal fun isHmsAvailable(context: Context): Boolean = runCatching {
    context.packageManager.getPackageInfo(HMS_CORE_PACKAGE, 0)
    true
}.getOrDefault(false)

private const val HMS_CORE_PACKAGE = "com.huawei.hwid"

/**
 * Suspends until the task succeeds, with its result, or fails, with its exception.
 */
internal suspend fun <T> Task<T>.hmsAwait(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { continuation.resume(it) }
    addOnFailureListener { continuation.resumeWithException(it) }
}
