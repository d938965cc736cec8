/*
 * Shows the stored AutomaticLocationUpdate to other apps as a read-only content provider with one
 * column. query runs the LocationSharing caller check, reads the current DataStore value once and
 * returns it as a single JSON row, or no rows when nothing is stored. onCreate must have set
 * applicationContext before any other method runs. Writers call notifyChanged after changing the
 * value so observers of the shared URI re-query.
 */
package ru.galrivio.location.internal.data.storage.automatic.location.update.sharing

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import ru.galrivio.location.internal.data.model.AutomaticLocationUpdate
import ru.galrivio.location.internal.data.storage.LocationSharing
import ru.galrivio.location.internal.data.storage.automatic.location.update.automaticLocationUpdateDataStore

internal class AutomaticLocationUpdateProvider : ContentProvider() {

    /**
     * Set only in onCreate; reading it before then throws.
     */
    private lateinit var applicationContext: Context

    override fun onCreate(): Boolean {
        // With no context, onCreate reports failure and leaves applicationContext unset.
        applicationContext = context?.applicationContext ?: return false
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        // Runs before the store is read, so a rejected call never reaches the data.
        LocationSharing.enforceTrustedCaller(applicationContext, "automaticLocationUpdate")

        val cursor = MatrixCursor(arrayOf(AutomaticLocationUpdateSharing.COLUMN_AUTOMATIC_LOCATION_UPDATE))
        // runBlocking holds the calling thread until DataStore emits, and first() takes just the
        // current snapshot.
        val snapshot = runBlocking { applicationContext.automaticLocationUpdateDataStore.data.first() }
        // A null snapshot yields an empty cursor, not a row holding null.
        if (snapshot != null) {
            // Encoded with the shared JSON settings that clients decode with, not the storage
            // serializer's.
            val payload = AutomaticLocationUpdateSharing.json.encodeToString(AutomaticLocationUpdate.serializer(), snapshot)
            cursor.addRow(arrayOf(payload))
        }
        return cursor
    }

    override fun getType(uri: Uri): String {
        val authority = AutomaticLocationUpdateSharing.authorityFor(applicationContext.packageName)
        // For a package "app.id" this gives
        // "vnd.android.cursor.item/vnd.app.id.ialocation.automaticlocationupdate".
        return "vnd.android.cursor.item/vnd.$authority"
    }

    /**
     * Every write operation throws, keeping the provider read-only.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException(
            "AutomaticLocationUpdateProvider доступен только на чтение",
        )

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int =
        throw UnsupportedOperationException(
            "AutomaticLocationUpdateProvider доступен только на чтение",
        )

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException(
            "AutomaticLocationUpdateProvider доступен только на чтение",
        )

    companion object {
        fun notifyChanged(applicationContext: Context) {
            val authority = AutomaticLocationUpdateSharing.authorityFor(applicationContext.packageName)
            val uri = AutomaticLocationUpdateSharing.contentUri(authority)
            // Passing null as the observer notifies all observers registered for this URI.
            applicationContext.contentResolver.notifyChange(uri, null)
        }
    }
}
