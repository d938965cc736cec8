/*
 * Converts a nullable Placemark to and from JSON bytes for a DataStore, with null stored as an
 * empty payload. readFrom maps empty input to null, matching defaultValue, and reports undecodable
 * JSON as a CorruptionException, so the store's corruption handler replaces it with no placemark.
 */
package ru.galrivio.location.internal.data.storage.placemark.serializer

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import ru.galrivio.location.api.model.Placemark
import java.io.InputStream
import java.io.OutputStream

internal object PlacemarkSerializer : Serializer<Placemark?> {
    private val json = Json {
        encodeDefaults = true
        // Lets stored JSON that carries fields the model lacks still decode instead of failing.
        ignoreUnknownKeys = true
    }

    override val defaultValue: Placemark? = null

    override suspend fun readFrom(input: InputStream): Placemark? = try {
        val bytes = input.readBytes()
        if (bytes.isEmpty()) {
            null
        } else {
            json.decodeFromString(bytes.decodeToString())
        }
    } catch (serializationException: SerializationException) {
        throw CorruptionException("Не удалось прочитать placemark.json", serializationException)
    }

    override suspend fun writeTo(t: Placemark?, output: OutputStream) {
        // Null is written as zero bytes, which readFrom turns back into null.
        val value = if (t != null) json.encodeToString(t) else ""
        output.write(value.encodeToByteArray())
    }
}
