/*
 * DataStore migration that moves a placemark saved as JSON under "Placemark" shared preferences
 * into the new store. It runs only while the store holds null and the old key exists. migrate
 * decodes and converts the JSON, and cleanUp then clears the whole preferences file.
 */
package ru.galrivio.location.internal.data.storage.placemark.legacy

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import androidx.datastore.core.DataMigration

import kotlinx.serialization.json.Json

import ru.galrivio.location.api.model.Placemark

internal class PlacemarkMigration(
    private val context: Context
) : DataMigration<Placemark?> {

    companion object {
        private const val SP_NAME = "Placemark"
        private const val SP_KEY: String = "iPlacemark"
    }

    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    override suspend fun shouldMigrate(currentData: Placemark?): Boolean =
        currentData == null && hasOldData()

    @SuppressLint("UseKtx")
    override suspend fun cleanUp() {
        sharedPreferences().edit().clear().apply()
    }

    override suspend fun migrate(currentData: Placemark?): Placemark? {
        val string = sharedPreferences().getString(SP_KEY, null) ?: return null
        // Decoding or conversion errors give null instead of throwing.
        return runCatching { json.decodeFromString<PlacemarkLegacy>(string).toPlacemark() }.getOrNull()
    }

    private fun hasOldData(): Boolean = sharedPreferences().contains(SP_KEY)

    private fun sharedPreferences(): SharedPreferences =
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

}
