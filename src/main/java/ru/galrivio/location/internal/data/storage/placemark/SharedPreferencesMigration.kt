/*
 * Moves a placemark saved in the old "Placemark" SharedPreferences file into the DataStore.
 * shouldMigrate allows this only while the store holds no placemark and the old key exists.
 * migrate renames legacy JSON keys before decoding, and cleanUp then clears the old preferences
 * file.
 */
package ru.galrivio.location.internal.data.storage.placemark

import android.annotation.SuppressLint
import android.content.Context
import android.content.Context.MODE_PRIVATE
import androidx.datastore.core.DataMigration
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import ru.galrivio.location.api.model.Placemark

/**
 * Migrates a placemark saved in SharedPreferences into the data store.
 * When no migration needed operations are no-op.
 */
internal class SharedPreferencesMigration(private val context: Context): DataMigration<Placemark?> {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun shouldMigrate(currentData: Placemark?): Boolean {
        return currentData == null && hasOldData()
    }

    override suspend fun migrate(currentData: Placemark?): Placemark? {
        val sp = context.getSharedPreferences(SP_NAME, MODE_PRIVATE)
        // If the key is gone by now, the migration yields null and the store stays empty.
        val raw = sp.getString(SP_KEY, null) ?: return null
        // Rewrites legacy quoted names, so {"iLocation":{…}} becomes {"coordinates":{…}}, matching
        // the current model's field names.
        val newRaw = raw
            .replace("\"iLocation\"", "\"coordinates\"")
            .replace("\"IRegion\"", "\"region\"")
            .replace("\"IPlacemarkLocale\"", "\"locale\"")
        // Legacy JSON that fails to decode gives null rather than an exception.
        return try {
            json.decodeFromString(newRaw)
        } catch (serializationException: SerializationException) {
            null
        }
    }

    @SuppressLint("UseKtx")
    override suspend fun cleanUp() {
        // clear removes every key in this file, not only SP_KEY, and apply commits asynchronously.
        context.getSharedPreferences(SP_NAME, MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    private fun hasOldData(): Boolean =
        context.getSharedPreferences(SP_NAME, MODE_PRIVATE).contains(SP_KEY)

    companion object {
        private const val SP_NAME = "Placemark"
        private const val SP_KEY = "iPlacemark"
    }
}
