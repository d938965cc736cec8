/*
 * Tracks the app's location authorization as a state flow and gives Compose callers suspend
 * functions that ask for permissions, open settings or turn on location services. The status is
 * derived from the granted fine, coarse and background permissions, from whether location is
 * enabled on the device, and from a stored flag recording that the permission dialog was shown. A
 * provider-change broadcast receiver and an activity-start callback recompute the status, so it
 * follows changes made outside the app. Each request function launches an activity result launcher
 * and suspends until that launcher's callback rechecks the status and resumes the caller with it.
 */
package ru.galrivio.location.internal

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import me.tatarka.inject.annotations.Inject
import ru.galrivio.location.api.LocationPermissionManager
import ru.galrivio.location.api.model.LocationAuthorizationStatus
import ru.galrivio.location.internal.data.storage.LocationStorage
import ru.galrivio.location.internal.permission.GpsEnable
import ru.galrivio.location.internal.permission.GpsEnableResult
import ru.galrivio.location.internal.utils.ContinuationRef
import ru.galrivio.location.internal.utils.DefaultActivityLifecycleCallbacks

/**
 * applicationContext must be the Application instance, because init casts it to Application to
 * register lifecycle callbacks and any other context makes that cast throw.
 */
@Inject
internal class LocationPermissionManagerImpl(
    private val applicationContext: Context,
    private val locationStorage: LocationStorage,
    private val gpsEnable: GpsEnable,
) : LocationPermissionManager {

    /**
     * Used only by resolveStatus to check whether device location is switched on.
     */
    private val locationManager =
        applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Persisted through LocationStorage so it survives restarts; both accessors block the calling
     * thread with runBlocking until the stored value is read or written. Without it, NotDetermined
     * and Denied could not be told apart, since neither has a granted permission.
     */
    private var hasRequestedPermission: Boolean
        get() = runBlocking {
            locationStorage.getValue(KEY_WAS_EVER_REQUESTED, false).first()
        }
        set(value) = runBlocking {
            locationStorage.setValue(KEY_WAS_EVER_REQUESTED, value)
        }

    /**
     * Computed once during construction, which already reads hasRequestedPermission from storage,
     * and afterwards replaced only by recheckStatus.
     */
    override val status = MutableStateFlow(resolveStatus())
    /**
     * Stays false until the first recheck that has an activity to ask.
     */
    private val permanentlyDenied = MutableStateFlow(false)

    init {
        // Recomputes the status whenever location providers change, so switching location off in
        // system settings moves an authorized status to ServicesDisabled without any activity
        // restarting.
        ContextCompat.registerReceiver(
            applicationContext,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    recheckStatus()
                }
            },
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        (applicationContext as Application).registerActivityLifecycleCallbacks(
            object : DefaultActivityLifecycleCallbacks {
                // Runs on every activity start, which catches the user coming back after changing
                // permissions in system settings.
                override fun onActivityStarted(activity: Activity) {
                    recheckStatus()
                    recheckPermanentlyDenied(activity)
                }
            },
        )
    }

    override val isBackgroundGranted
        get() = isGranted(ACCESS_BACKGROUND_LOCATION)

    /**
     * Compares against PERMISSION_GRANTED, so any other result counts as not granted.
     */
    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(
            applicationContext,
            permission
        ) == PackageManager.PERMISSION_GRANTED

    internal fun recheckStatus() {
        status.value = resolveStatus()
    }

    /**
     * Only the fine location permission is checked. The flag is the negation of the rationale
     * check, so it is also true whenever that check is false before any request has been made.
     */
    private fun recheckPermanentlyDenied(activity: Activity) {
        permanentlyDenied.value =
            !ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                ACCESS_FINE_LOCATION
            )
    }

    /**
     * Example: fine not granted, coarse granted, location enabled, background not granted gives
     * AuthorizedWhenInUse(COARSE). With neither permission, the result is NotDetermined if the
     * dialog was never shown and Denied otherwise.
     */
    override fun resolveStatus(): LocationAuthorizationStatus {
        val fineLocation = isGranted(ACCESS_FINE_LOCATION)
        val coarseLocation = isGranted(ACCESS_COARSE_LOCATION)
        val accuracy = when {
            fineLocation -> LocationAuthorizationStatus.Accuracy.FINE
            coarseLocation -> LocationAuthorizationStatus.Accuracy.COARSE
            else -> null
        }
        // The services check is skipped without a permission, so a device with location off still
        // reports NotDetermined or Denied here.
        if (accuracy == null) {
            return if (!hasRequestedPermission) {
                LocationAuthorizationStatus.NotDetermined
            } else {
                LocationAuthorizationStatus.Denied
            }
        }

        return when {
            // Disabled location services take precedence over the background grant, so an app with
            // background access still reports ServicesDisabled while location is off.
            !LocationManagerCompat.isLocationEnabled(locationManager) ->
                LocationAuthorizationStatus.ServicesDisabled

            isBackgroundGranted ->
                LocationAuthorizationStatus.AuthorizedAlways(accuracy)

            else ->
                LocationAuthorizationStatus.AuthorizedWhenInUse(accuracy)
        }
    }

    /**
     * Refreshes the value against the given activity first, then returns the one shared flow that
     * every caller observes.
     */
    override fun permanentlyDenied(activity: Activity): StateFlow<Boolean> {
        recheckPermanentlyDenied(activity)
        return permanentlyDenied
    }

    /**
     * Yields true only for ResolutionRequired.
     */
    override suspend fun isResolutionRequiredGPS(): Boolean = when (gpsEnable.checkAndResolve()) {
        is GpsEnableResult.ResolutionRequired,
            -> true

        is GpsEnableResult.AlreadyEnabled,
        is GpsEnableResult.Unavailable,
            -> false
    }

    @Composable
    override fun requestWhenInUseAuthorization(): suspend () -> LocationAuthorizationStatus {
        // The composition's context must be an Activity; the cast throws otherwise.
        val activity = LocalContext.current as Activity
        // Keeps the pending continuation across recompositions so the launcher callback can resume
        // the call that started the request.
        val ref = remember { ContinuationRef<LocationAuthorizationStatus>() }
        val launcher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions(),
            onResult = remember(this, activity, ref) {
                {
                    // Set before rechecking so that a refused request resolves as Denied rather
                    // than NotDetermined.
                    hasRequestedPermission = true
                    recheckStatus()
                    recheckPermanentlyDenied(activity)
                    // The caller receives the freshly computed status, not the raw per-permission
                    // grant map.
                    ref.resume(status.value)
                }
            },
        )
        // Each invocation stores its continuation in ref before launching, so the result callback
        // resumes that invocation.
        return remember(launcher) {
            {
                suspendCancellableCoroutine { cont ->
                    ref.set(cont)
                    // Both permissions are requested together; if the user grants only approximate
                    // location, the result is AuthorizedWhenInUse(COARSE).
                    launcher.launch(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION))
                }
            }
        }
    }

    /**
     * Opens the application specific settings page and resolves with the rechecked status
     * once the user returns from it.
     */
    @Composable
    override fun requestWhenInUseAuthorizationFromSettings(): suspend () -> LocationAuthorizationStatus {
        val activity = LocalContext.current as Activity

        val ref = remember { ContinuationRef<LocationAuthorizationStatus>() }
        val launcher = rememberLauncherForActivityResult(
            contract = StartActivityForResult(),
            onResult = remember(this, activity, ref) {
                {
                    // The settings screen returns no useful result code, so the status is always
                    // recomputed from the current grants on return.
                    recheckStatus()
                    recheckPermanentlyDenied(activity)
                    ref.resume(status.value)
                }
            },
        )

        return remember(launcher) {
            {
                suspendCancellableCoroutine { cont ->
                    ref.set(cont)
                    launcher.launch(createAppSettingsIntent())
                }
            }
        }
    }

    @Composable
    override fun requestAlwaysAuthorization(): suspend () -> LocationAuthorizationStatus {
        // Unlike the when-in-use requests, neither callback updates hasRequestedPermission or the
        // permanently-denied flag.
        val ref = remember { ContinuationRef<LocationAuthorizationStatus>() }

        val permissionLauncher = rememberLauncherForActivityResult(
            contract = RequestPermission(),
            onResult = remember(this, ref) {
                {
                    // The boolean grant result is ignored; isBackgroundGranted inside
                    // resolveStatus decides between AuthorizedAlways and AuthorizedWhenInUse.
                    recheckStatus()
                    ref.resume(status.value)
                }
            },
        )

        val settingsLauncher = rememberLauncherForActivityResult(
            contract = StartActivityForResult(),
            onResult = remember(this, ref) {
                {
                    recheckStatus()
                    ref.resume(status.value)
                }
            },
        )

        return remember(permissionLauncher, settingsLauncher) {
            {
                suspendCancellableCoroutine { cont ->
                    ref.set(cont)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Background location permission cannot be directly requested on Android 11+,
                        // so the app settings page is opened instead.
                        settingsLauncher.launch(createAppSettingsIntent())
                    } else {
                        // For versions before Android 11, request the permission directly.
                        permissionLauncher.launch(ACCESS_BACKGROUND_LOCATION)
                    }
                }
            }
        }
    }

    @Composable
    override fun requestEnableGPS(): suspend () -> LocationAuthorizationStatus {
        // Needed because checkAndResolve suspends, while the suspendCancellableCoroutine block
        // below cannot.
        val scope = rememberCoroutineScope()

        val ref = remember { ContinuationRef<LocationAuthorizationStatus>() }
        val gpsResolutionLauncher = rememberLauncherForActivityResult(
            contract = StartIntentSenderForResult(),
            onResult = remember(this, ref) {
                {
                    // Resumes after the system resolution dialog closes, whether the user accepted
                    // or declined.
                    recheckStatus()
                    ref.resume(status.value)
                }
            },
        )

        val gpsSettingsLauncher = rememberLauncherForActivityResult(
            contract = StartActivityForResult(),
            onResult = remember(this, ref) {
                {
                    recheckStatus()
                    ref.resume(status.value)
                }
            },
        )

        return remember(gpsResolutionLauncher, gpsSettingsLauncher) {
            {
                suspendCancellableCoroutine { cont ->
                    ref.set(cont)
                    // The check runs in the composition's scope while the outer call stays
                    // suspended until one of the branches resumes ref.
                    scope.launch {
                        when (val result = gpsEnable.checkAndResolve()) {
                            is GpsEnableResult.AlreadyEnabled -> {
                                // Nothing needs showing, so the caller is resumed at once without
                                // launching any screen.
                                recheckStatus()
                                ref.resume(status.value)
                            }

                            is GpsEnableResult.ResolutionRequired -> {
                                // Shows the system dialog from the result's intent sender; the
                                // outcome arrives through gpsResolutionLauncher's callback.
                                gpsResolutionLauncher.launch(
                                    IntentSenderRequest.Builder(result.intentSender).build()
                                )
                            }

                            is GpsEnableResult.Unavailable -> {
                                // When no in-app resolution is offered, the location source
                                // settings screen is opened and the status is rechecked on return.
                                gpsSettingsLauncher.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates an intent which opens the application specific settings page (in Android Settings).
     */
    private fun createAppSettingsIntent(): Intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", applicationContext.packageName, null)
    )

    companion object {
        // The stored flag lives under this string, so renaming it drops the remembered value and a
        // denied status reads as NotDetermined again.
        private val KEY_WAS_EVER_REQUESTED =
            booleanPreferencesKey("was_ever_requested_location")
    }
}
