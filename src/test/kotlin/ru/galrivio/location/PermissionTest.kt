/*
 * Checks the permission manager under Robolectric: how its status follows grants, the location
 * switch and activity starts, the permanently-denied check, and the request calls. The request
 * calls are created in a composition inside a ComponentActivity. request builds the facade,
 * composes the chosen request and starts it on the main dispatcher. answerPermissions and
 * returnFrom then play back the user's answer to the permission dialog or a settings screen, and
 * each test awaits the status the request returned. The main looper is idled by hand so that
 * composition, broadcasts and main-dispatcher work run when the test needs them.
 */
package ru.galrivio.location

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.galrivio.location.api.LocationFacadeBuilder
import ru.galrivio.location.api.LocationPermissionManager
import ru.galrivio.location.api.model.LocationAuthorizationStatus
import ru.galrivio.location.api.model.LocationAuthorizationStatus.Accuracy.COARSE
import ru.galrivio.location.api.model.LocationAuthorizationStatus.Accuracy.FINE

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val platform get() = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Getters, so each use reads the current main looper and location manager after setUp.
     */
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() = newProcess()

    /** Shows the request in an activity's composition and invokes it, as an app does. */
    private fun request(
        compose: @androidx.compose.runtime.Composable LocationPermissionManager.() -> suspend () -> LocationAuthorizationStatus,
    ): Pair<ComponentActivity, kotlinx.coroutines.Deferred<LocationAuthorizationStatus>> {
        val permissions = buildFacade().permissionManager
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        lateinit var invoke: suspend () -> LocationAuthorizationStatus
        // The request is built inside the composition, as an app's composable would build it, and
        // only captured here for later use.
        activity.setContent { invoke = permissions.compose() }
        // Idling runs the composition so invoke is set; reading the lateinit before that would
        // throw.
        mainLooper.idle()
        // Dispatchers.Main work runs only as the main looper is idled, so the second idle lets the
        // request launch its dialog or screen and suspend.
        val result = CoroutineScope(Dispatchers.Main).async { invoke() }
        mainLooper.idle()
        return activity to result
    }

    /**
     * The shadow app is granted the permissions before the callback, so a status read during the
     * callback sees them; every requested permission gets the same result code.
     */
    private fun answerPermissions(activity: Activity, grant: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission
        if (grant) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        val results = IntArray(asked.requestedPermissions.size) { if (grant) PERMISSION_GRANTED else PERMISSION_DENIED }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
    }

    /**
     * Checks the action of the next activity started for result and returns RESULT_CANCELED with
     * no data; the requests are expected to read the status on return, not the result code.
     */
    private fun returnFrom(activity: Activity, action: String): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        return started.intent
    }

    @Test
    fun statusFollowsGrantsLocationSwitchAndActivityStarts() {
        val permissions = buildFacade().permissionManager
        // With nothing granted and no request made, the status reads NotDetermined.
        assertEquals(LocationAuthorizationStatus.NotDetermined, permissions.status.value)

        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // resolveStatus reads the grants at call time; status.value is checked only after the
        // activity start below.
        assertEquals(LocationAuthorizationStatus.AuthorizedWhenInUse(COARSE), permissions.resolveStatus())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(LocationAuthorizationStatus.AuthorizedWhenInUse(FINE), permissions.status.value)

        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        // isBackgroundGranted reflects the grant at once, and resolveStatus then answers
        // AuthorizedAlways.
        assertTrue(permissions.isBackgroundGranted)
        assertEquals(LocationAuthorizationStatus.AuthorizedAlways(FINE), permissions.resolveStatus())

        // Location switched off moves the status through the providers-changed broadcast alone.
        platform.setLocationEnabled(false)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        // The broadcast is delivered on the main looper, so it is idled before status is read.
        mainLooper.idle()
        assertEquals(LocationAuthorizationStatus.ServicesDisabled, permissions.status.value)
    }

    @Test
    fun permanentlyDeniedFollowsTheRationaleCheck() {
        val permissions = buildFacade().permissionManager
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With no rationale to show, the check reports permanently denied; allowing the rationale
        // for fine location turns it false.
        assertTrue(permissions.permanentlyDenied(activity).value)

        app.packageManager.let { shadowOf(it).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true) }
        assertFalse(permissions.permanentlyDenied(activity).value)
    }

    @Test
    fun whenInUseRequestGrantedOrRefusedAndRefusalIsRemembered() {
        val (activity, granted) = request { requestWhenInUseAuthorization() }
        // The when-in-use request asks for fine and coarse location together, fine first.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(activity, grant = false)
        assertEquals(LocationAuthorizationStatus.Denied, granted.awaitOnHost())

        // A new component over the same files still tells Denied from NotDetermined.
        LocationFacadeBuilder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val (again, result) = request { requestWhenInUseAuthorization() }
        // Before any answer, the new facade already reads Denied from what the first refusal
        // stored.
        assertEquals(LocationAuthorizationStatus.Denied, LocationFacadeBuilder.instance!!.permissionManager.status.value)
        answerPermissions(again, grant = true)
        assertEquals(LocationAuthorizationStatus.AuthorizedWhenInUse(FINE), result.awaitOnHost())
    }

    @Test
    fun whenInUseFromSettingsReturnsTheStatusOnReturn() {
        val (activity, result) = request { requestWhenInUseAuthorizationFromSettings() }
        // Granted before the return, as if the user turned it on in settings; the request then
        // reports the status it reads.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)

        val settings = returnFrom(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)

        // The settings intent opens this app's details page through a package URI.
        assertEquals(Uri.fromParts("package", app.packageName, null), settings.data)
        assertEquals(LocationAuthorizationStatus.AuthorizedWhenInUse(COARSE), result.awaitOnHost())
    }

    @Test
    fun alwaysOpensTheAppSettingsAndReturnsAlwaysOnceGranted() {
        // Fine location is granted from the start, so only background is missing when the request
        // opens settings.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val (activity, result) = request { requestAlwaysAuthorization() }
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)

        val settings = returnFrom(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)

        assertEquals(app.packageName, settings.data?.schemeSpecificPart)
        assertEquals(LocationAuthorizationStatus.AuthorizedAlways(FINE), result.awaitOnHost())
    }

    @Test
    fun gpsOnAospOpensTheLocationSettings() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        platform.setLocationEnabled(false)
        val permissions = buildFacade().permissionManager
        // Without HMS Core no resolution is required, and requestEnableGPS opens the system
        // location settings screen instead.
        assertFalse(onHost { permissions.isResolutionRequiredGPS() })

        val (activity, result) = request { requestEnableGPS() }
        platform.setLocationEnabled(true)
        returnFrom(activity, Settings.ACTION_LOCATION_SOURCE_SETTINGS)

        assertEquals(LocationAuthorizationStatus.AuthorizedWhenInUse(FINE), result.awaitOnHost())
    }

    @Test
    fun gpsOnHmsLaunchesTheResolutionOrAnswersAtOnce() {
        // With the HMS Core package present and location off, a resolution is required, and the
        // request launches it as an IntentSender.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.huawei.hwid" })
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        platform.setLocationEnabled(false)
        val permissions = buildFacade().permissionManager
        assertTrue(onHost { permissions.isResolutionRequiredGPS() })

        val (activity, resolved) = request { requestEnableGPS() }
        val sender = shadowOf(activity).lastIntentSenderRequest
        platform.setLocationEnabled(true)
        // Location is switched on before RESULT_OK is fed back for the sender's request code, so
        // the request reads the enabled state.
        shadowOf(activity).callOnActivityResult(sender.requestCode, Activity.RESULT_OK, null)
        assertEquals(LocationAuthorizationStatus.AuthorizedWhenInUse(FINE), resolved.awaitOnHost())
        // Once location is on, no resolution is required any more.
        assertFalse(onHost { permissions.isResolutionRequiredGPS() })

        // With location already on, this request is awaited with no reply played back, so it
        // answers without any screen result.
        val (_, enabled) = request { requestEnableGPS() }
        assertEquals(LocationAuthorizationStatus.AuthorizedWhenInUse(FINE), enabled.awaitOnHost())
    }
}
