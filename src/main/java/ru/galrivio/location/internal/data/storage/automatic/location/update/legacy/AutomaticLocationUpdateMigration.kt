/*
 * Copies the automatic update flag from the shared legacy preferences store into the JSON data
 * store. DataStore calls shouldMigrate with the current value, then migrate to build the new
 * value, and calls cleanUp only after that value is written, so the legacy key survives a failed
 * migration.
 */
package ru.galrivio.location.internal.data.storage.automatic.location.update.legacy

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import ru.galrivio.location.internal.data.model.AutomaticLocationUpdate
import ru.galrivio.location.internal.data.storage.locationStorageDataStore

/**
 * Moves the automatic update flag from the legacy preferences store into its own data store.
 */
internal class AutomaticLocationUpdateMigration(
    private val context: Context,
) : DataMigration<AutomaticLocationUpdate?> {

    override suspend fun shouldMigrate(currentData: AutomaticLocationUpdate?): Boolean {
        // Data already in the new format always takes precedence, so the legacy flag is never read
        // once a value is stored.
        if (currentData != null) return false

        val preferences = context.locationStorageDataStore.data.first()

        // A missing key means the flag was never saved in the old store, so there is nothing to
        // migrate.
        return preferences[VALUE_KEY] != null
    }

    override suspend fun migrate(currentData: AutomaticLocationUpdate?): AutomaticLocationUpdate? {
        val preferences = context.locationStorageDataStore.data.first()
        // Returning null leaves the store empty if the key vanished between shouldMigrate and
        // migrate.
        val value = preferences[VALUE_KEY] ?: return null

        // The legacy key holds only a boolean, so the migration time becomes the timestamp.
        return AutomaticLocationUpdate(value, System.currentTimeMillis())
    }

    override suspend fun cleanUp() {
        context.locationStorageDataStore.edit {
            // Removes only this key; the other entries in the shared location preferences store
            // stay.
            it.remove(VALUE_KEY)
        }
    }

    companion object {
        private val VALUE_KEY = booleanPreferencesKey("automatic_update_location_key")
    }
}
