/*
 * Stand-in for HMS Core's API errors (com.huawei.hms.common), which no registry here serves.
 */
package com.huawei.hms.common

import android.app.PendingIntent

open class ApiException(val statusCode: Int, message: String) : Exception(message)

/**
 * An error the user can fix through the screen that resolution opens.
 */
class ResolvableApiException(statusCode: Int, message: String, val resolution: PendingIntent) :
    ApiException(statusCode, message)
