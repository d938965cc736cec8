/*
 * Declares the process-wide DataStore that keeps the automatic location update setting as a JSON
 * file. Its value type is nullable, so a store that has never been written reads as null. Before
 * the first read, it runs the legacy preferences migration.
 */
package ru.galrivio.location.internal.data.storage.automatic.location.update

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.dataStore
import ru.galrivio.location.internal.data.model.AutomaticLocationUpdate
import ru.galrivio.location.internal.data.storage.LocationSharing
import ru.galrivio.location.internal.data.storage.automatic.location.update.legacy.AutomaticLocationUpdateMigration
import ru.galrivio.location.internal.data.storage.automatic.location.update.serializer.AutomaticLocationUpdateSerializer

/**
 * The dataStore delegate keeps one instance per file name in the process, and DataStore requires
 * that no second instance opens the same file.
 */
internal val Context.automaticLocationUpdateDataStore: DataStore<AutomaticLocationUpdate?> by dataStore(
    fileName = "automatic_location_update.json",
    serializer = AutomaticLocationUpdateSerializer,
    // A corrupted file is reported and replaced with empty data
    corruptionHandler = ReplaceFileCorruptionHandler { corruption ->
        LocationSharing.analytics?.nonFatal(corruption)
        null
    },
    produceMigrations = { context ->
        listOf(
            AutomaticLocationUpdateMigration(context),
        )
    },
)
