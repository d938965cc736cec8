/*
 * Checks, under Robolectric, how the location library exchanges the placemark and the
 * automatic-update flag with a sibling app of its group through content providers. setUp registers
 * two SiblingProvider instances, one per shared column, under the authorities that the sharing
 * classes derive from the sibling's package name. It then installs the host and the sibling as
 * packages signed with the same key, so each test starts with a trusted sibling whose rows are set
 * through payload. The tests build the facade or the DI component, change payloads or signatures,
 * and then check the values the facade exposes, idling the main looper where they wait.
 */
package ru.galrivio.location

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import ru.galrivio.location.api.model.Placemark
import ru.galrivio.location.internal.data.model.AutomaticLocationUpdate
import ru.galrivio.location.internal.data.storage.automatic.location.update.sharing.AutomaticLocationUpdateSharing
import ru.galrivio.location.internal.data.storage.placemark.sharing.PlacemarkSharing
import ru.galrivio.location.internal.di.ApiKey
import ru.galrivio.location.internal.di.LocationComponent
import ru.galrivio.location.internal.di.create

/** The host app is islam.galrivio, a member of LocationSharing.GROUP, with com.islam.ramadan installed. */
class GroupApp : Application() {
    override fun getPackageName() = "islam.galrivio"
}

/** A sibling app's provider: one row holding whatever the sibling stored. */
class SiblingProvider(private val column: String) : ContentProvider() {
    /**
     * The JSON text that the single row carries. With null, query returns a cursor with no rows,
     * as for a sibling that has stored nothing.
     */
    var payload: String? = null

    override fun onCreate() = true
    /**
     * Ignores the uri, projection, selection and sort order. Every query gets a fresh cursor with
     * the one column named at construction, so a payload set after registration is seen on the
     * next query.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(column)).apply { payload?.let { addRow(arrayOf(it)) } }
    override fun getType(uri: Uri) = null
    /**
     * Writes do nothing here: insert gives no uri, and update and delete report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(application = GroupApp::class)
class SharingTest {
    /**
     * Kept as fields so that a test can change what the sibling answers after setUp has registered
     * these same instances.
     */
    private val placemarkSibling = SiblingProvider(PlacemarkSharing.COLUMN_PLACEMARK)
    private val updateSibling = SiblingProvider(AutomaticLocationUpdateSharing.COLUMN_AUTOMATIC_LOCATION_UPDATE)

    @Before
    fun setUp() {
        // Drops the cached facade and the DataStore delegates first, so this test's new
        // application gets fresh stores.
        newProcess()
        val siblings = mapOf(
            PlacemarkSharing.authorityFor(SIBLING) to placemarkSibling,
            AutomaticLocationUpdateSharing.authorityFor(SIBLING) to updateSibling,
        )
        // Registered directly with the shadow resolver, so resolver calls for the sibling's
        // authorities reach these instances.
        siblings.forEach { (authority, provider) -> ShadowContentResolver.registerProviderInternal(authority, provider) }
        // The host is signed with GROUP_KEY like the sibling, so the tests can tell a sibling
        // signed with the same key from one whose signatures are switched to OTHER_KEY.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = app.packageName; signatures = arrayOf(GROUP_KEY) })
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = SIBLING
                signatures = arrayOf(GROUP_KEY)
                applicationInfo = ApplicationInfo().apply { packageName = SIBLING }
                // Listing both authorities as providers of the sibling package makes the package
                // manager report the sibling as their owner.
                providers = siblings.keys.map { authority ->
                    ProviderInfo().apply {
                        this.authority = authority
                        packageName = SIBLING
                        name = SiblingProvider::class.java.name
                    }
                }.toTypedArray()
            },
        )
    }

    @Test
    fun aSiblingsNewerValuesAreTakenAtStartAndOnItsChange() {
        // The host has stored nothing since setUp gave it fresh stores, so the sibling's DUBAI is
        // the only placemark present.
        val newer = StorageTest.DUBAI
        placemarkSibling.payload = PlacemarkSharing.json.encodeToString(newer)
        // False with the current time as its timestamp. A fresh host reads true, so reading false
        // here shows that the sibling's flag was taken.
        updateSibling.payload = """{"value":false,"timestamp":${System.currentTimeMillis()}}"""

        val facade = buildFacade()

        // No notification has been sent yet, so the placemark can only arrive through the pull
        // made when the facade starts. awaitValue idles the main looper until the value matches or
        // ten seconds pass.
        awaitValue(newer) { facade.placemark.value }
        assertFalse(onHost { facade.automaticLocationUpdate.first() })

        // The sibling changes its placemark and notifies: the observer takes it.
        val moved = newer.copy(countryCode = "OM", timestamp = newer.timestamp.plusSeconds(60))
        // The moved placemark is sixty seconds newer than DUBAI and has another countryCode, so
        // the next assertion passes only if the host takes the change.
        placemarkSibling.payload = PlacemarkSharing.json.encodeToString(moved)
        // SiblingProvider never notifies by itself, so the test sends the change on the uri built
        // from the sibling's authority, which the host is expected to observe.
        app.contentResolver.notifyChange(PlacemarkSharing.contentUri(PlacemarkSharing.authorityFor(SIBLING)), null)
        awaitValue(moved) { facade.placemark.value }
    }

    @Test
    fun anOlderOrEqualSiblingValueChangesNothing() {
        val facade = buildFacade()
        // The host stores its own values first, so the sibling's values must lose against them.
        onHost { facade.setPlacemark(StorageTest.DUBAI) }
        onHost { facade.setAutomaticLocationUpdate(false) }
        // Read back from the host's JSON file to get the exact timestamp that
        // setAutomaticLocationUpdate wrote; the sibling's flag below carries that timestamp minus
        // one.
        val stored = automaticUpdateJson()
        // The sibling's placemark has the same timestamp as the host's DUBAI but another
        // countryCode, so an equal timestamp must not replace what is stored.
        placemarkSibling.payload = PlacemarkSharing.json.encodeToString(StorageTest.DUBAI.copy(countryCode = "OM"))
        updateSibling.payload = AutomaticLocationUpdateSharing.json.encodeToString(
            AutomaticLocationUpdate(true, AutomaticLocationUpdateSharing.json.decodeFromString<AutomaticLocationUpdate>(stored).timestamp - 1),
        )
        // A separate component built on the same application exposes the sync managers, so
        // syncFreshest can be called directly without waiting for a start or a notification.
        val component = LocationComponent::class.create(app, null, ApiKey("key"))

        // Both syncs run on Dispatchers.IO through onHost, which returns only after they finish,
        // so the assertions below need no waiting.
        onHost {
            component.placemarkSyncManager.syncFreshest()
            component.automaticLocationUpdateSyncManager.syncFreshest()
        }

        assertEquals(StorageTest.DUBAI, facade.placemark.value)
        assertFalse(onHost { facade.automaticLocationUpdate.first() })

        // Newer values from the sibling's package name signed by another key are not taken either.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(SIBLING).signatures = arrayOf(OTHER_KEY)
        // Both payloads are now strictly newer than the host's values, so only the changed
        // signature can keep them out.
        placemarkSibling.payload = PlacemarkSharing.json.encodeToString(StorageTest.DUBAI.copy(countryCode = "OM", timestamp = StorageTest.DUBAI.timestamp.plusSeconds(60)))
        updateSibling.payload = """{"value":true,"timestamp":${System.currentTimeMillis() + 60_000}}"""
        onHost {
            component.placemarkSyncManager.syncFreshest()
            component.automaticLocationUpdateSyncManager.syncFreshest()
        }

        assertEquals(StorageTest.DUBAI, facade.placemark.value)
        assertFalse(onHost { facade.automaticLocationUpdate.first() })
    }

    private fun automaticUpdateJson() = File(app.filesDir, "datastore/automatic_location_update.json").readText()

    @Test
    fun ownProvidersAnswerTrustedCallersOnly() {
        val facade = buildFacade()
        onHost { facade.setPlacemark(StorageTest.DUBAI) }
        // The host's own authorities are written out literally here rather than built with
        // authorityFor, so the test pins the exact names that the host publishes.
        val placemarkUri = PlacemarkSharing.contentUri("ru.galrivio.location.ialocation.placemark")
        val updateUri = AutomaticLocationUpdateSharing.contentUri("ru.galrivio.location.ialocation.automaticlocationupdate")
        // A stranger, and a group package name signed by another key, are refused.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "$SIBLING.debug"; signatures = arrayOf(OTHER_KEY) })
        // Robolectric gives the test's own uid as the calling uid, so setting the packages for
        // that uid decides which package the providers see as the caller.
        for (caller in listOf("com.example.stranger", "$SIBLING.debug")) {
            shadowOf(app.packageManager).setPackagesForUid(Binder.getCallingUid(), caller)
            assertThrows(SecurityException::class.java) { app.contentResolver.query(placemarkUri, null, null, null, null) }
            assertThrows(SecurityException::class.java) { app.contentResolver.query(updateUri, null, null, null, null) }
        }

        // The sibling package, signed with GROUP_KEY in setUp, is let through.
        shadowOf(app.packageManager).setPackagesForUid(Binder.getCallingUid(), SIBLING)
        // The single row's first column holds the placemark as JSON in PlacemarkSharing.json's
        // format.
        app.contentResolver.query(placemarkUri, null, null, null, null)!!.use { cursor ->
            cursor.moveToFirst()
            assertEquals(StorageTest.DUBAI, PlacemarkSharing.json.decodeFromString<Placemark>(cursor.getString(0)))
        }
        // Nothing stored yet: no row.
        assertEquals(0, app.contentResolver.query(updateUri, null, null, null, null)!!.use { it.count })
        // A write is rejected with UnsupportedOperationException rather than being silently
        // ignored.
        assertThrows(UnsupportedOperationException::class.java) { app.contentResolver.delete(placemarkUri, null, null) }
    }

    @Test
    fun uncaughtErrorsOfTheSharedScopeReachAnalytics() {
        // An unreadable store makes the sync that an activity start launches fail.
        File(app.filesDir, "datastore/automatic_location_update.json").mkdirs()
        val analytics = RecordingAnalytics()
        buildFacade(analytics)

        // setup() moves the activity through create, start and resume on the main looper, and that
        // start is what triggers the failing sync.
        Robolectric.buildActivity(Activity::class.java).setup()

        // Waits until any recorded non-fatal is an IOException, so other errors recorded before it
        // don't fail the test.
        awaitValue(true) { analytics.nonFatals.any { it is IOException } }
    }

    private companion object {
        const val SIBLING = "com.islam.ramadan"
        /**
         * GROUP_KEY signs the host and the sibling in setUp. OTHER_KEY is given to the packages
         * that must be refused.
         */
        val GROUP_KEY = Signature("a1")
        val OTHER_KEY = Signature("b2")
    }
}
