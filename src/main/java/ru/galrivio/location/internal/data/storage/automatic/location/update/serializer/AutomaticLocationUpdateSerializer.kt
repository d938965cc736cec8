/*
 * Stores a nullable AutomaticLocationUpdate for a DataStore as JSON text, with null written as an
 * empty file. writeTo and readFrom are a matched pair: empty bytes read back as null, and any
 * other content must decode as AutomaticLocationUpdate JSON or the read fails as corruption.
 */
package ru.galrivio.location.internal.data.storage.automatic.location.update.serializer

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import ru.galrivio.location.internal.data.model.AutomaticLocationUpdate

internal object AutomaticLocationUpdateSerializer : Serializer<AutomaticLocationUpdate?> {

    /**
     * Unknown keys are skipped on read and default-valued fields are still written, so stored JSON
     * may carry extra fields and always lists every model field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    override val defaultValue: AutomaticLocationUpdate? = null

    override suspend fun readFrom(input: InputStream): AutomaticLocationUpdate? {
        return try {
            val bytes = input.readBytes()
            // No bytes means nothing or null was stored, which maps back to defaultValue.
            if (bytes.isEmpty()) {
                null
            } else {
                json.decodeFromString(AutomaticLocationUpdate.serializer(), bytes.decodeToString())
            }
        } catch (serializationException: SerializationException) {
            // Wrapping the error as CorruptionException lets DataStore treat undecodable content
            // as a corrupt file rather than a generic failure.
            throw CorruptionException(
                "Не удалось прочитать флаг из automatic_location_update.json",
                serializationException,
            )
        }
    }

    override suspend fun writeTo(t: AutomaticLocationUpdate?, output: OutputStream) {
        // Null becomes an empty string, which readFrom turns back into null.
        val text = t?.let { json.encodeToString(AutomaticLocationUpdate.serializer(), it) } ?: ""
        output.write(text.encodeToByteArray())
    }
}
