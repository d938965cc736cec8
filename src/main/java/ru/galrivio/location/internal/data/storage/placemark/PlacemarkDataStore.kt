/*
 * Declares the Context-wide DataStore that holds one optional Placemark in a JSON file, read and
 * written through PlacemarkSerializer. PlacemarkMigration runs before the first read. If the file
 * cannot be read, the error is sent to analytics when analytics is set.
 */
@file:JvmName("PlacemarkStorageKt")

package ru.galrivio.location.internal.data.storage.placemark

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.dataStore
import ru.galrivio.location.api.model.Placemark
import ru.galrivio.location.internal.data.storage.LocationSharing
import ru.galrivio.location.internal.data.storage.placemark.legacy.PlacemarkMigration
import ru.galrivio.location.internal.data.storage.placemark.serializer.PlacemarkSerializer

val Context.placemarkDataStore: DataStore<Placemark?> by dataStore(
    fileName = "placemark.json",
    serializer = PlacemarkSerializer,
    corruptionHandler = ReplaceFileCorruptionHandler { corruption ->
        LocationSharing.analytics?.nonFatal(corruption)
        // Returning null replaces a corrupt file with an empty placemark, so later reads do not
        // fail.
        null
    },
    produceMigrations = { context ->
        listOf(PlacemarkMigration(context))
    }
)
