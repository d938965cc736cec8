/*
 * ActivityLifecycleCallbacks whose methods all do nothing, so a caller overrides only what it needs.
 */
package ru.galrivio.location.internal.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Each default body returns Unit, so an implementer, for example an object expression, can
 * override one callback such as onActivityStarted and leave the other six as no-ops.
 */
internal interface DefaultActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
