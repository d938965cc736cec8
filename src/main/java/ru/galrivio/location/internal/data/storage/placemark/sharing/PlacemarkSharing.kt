/*
 * Holds what provider and clients must agree on: the column name, the authority built from an
 * application id, the content URI and the JSON settings.
 */
package ru.galrivio.location.internal.data.storage.placemark.sharing

import android.net.Uri
import androidx.core.net.toUri
import kotlinx.serialization.json.Json

internal object PlacemarkSharing {
    const val COLUMN_PLACEMARK = "placemark"

    /**
     * For example, "app.id" gives "app.id.ialocation.placemark".
     */
    fun authorityFor(applicationId: String): String =
        "$applicationId.ialocation.placemark"

    fun contentUri(authority: String): Uri =
        "content://$authority/placemark".toUri()

    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
