/*
 * Stores a ZoneId as its id, such as "Asia/Dubai" or "UTC+5".
 */
package ru.galrivio.location.internal.data.storage.placemark.serializer

import java.time.ZoneId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A ZoneId is written as a plain JSON string, its id text, so it round-trips through value.id and
 * ZoneId.of.
 */
internal object ZoneIdSerializer : KSerializer<ZoneId> {
    override val descriptor = PrimitiveSerialDescriptor("java.time.ZoneId", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ZoneId) = encoder.encodeString(value.id)

    /**
     * ZoneId.of throws for text that is not a valid zone id, so one bad stored value fails the
     * whole decode.
     */
    override fun deserialize(decoder: Decoder): ZoneId = ZoneId.of(decoder.decodeString())
}
