/*
 * Holds what provider and clients must agree on: the column name, the authority built from an
 * application id, the content URI and the JSON settings.
 */
package ru.galrivio.location.internal.data.storage.automatic.location.update.sharing

import android.net.Uri
import androidx.core.net.toUri
import kotlinx.serialization.json.Json

internal object AutomaticLocationUpdateSharing {
    const val COLUMN_AUTOMATIC_LOCATION_UPDATE = "automatic_location_update"

    /**
     * For example, "app.id" gives "app.id.ialocation.automaticlocationupdate".
     */
    fun authorityFor(applicationId: String): String =
        "$applicationId.ialocation.automaticlocationupdate"

    fun contentUri(authority: String): Uri =
        "content://$authority/automaticlocationupdate".toUri()

    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
