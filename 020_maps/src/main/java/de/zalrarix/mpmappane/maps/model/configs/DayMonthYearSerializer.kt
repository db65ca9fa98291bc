/*
 * Converts LocalDate values to and from text through the shared dayMonthYearFormat, so that
 * writing and reading always follow the same pattern.
 */
package de.zalrarix.mpmappane.maps.model.configs

import kotlinx.datetime.LocalDate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes a `LocalDate` as a day.month.year string. */
internal object DayMonthYearSerializer : KSerializer<LocalDate> {
    /**
     * Declared as a primitive string so that encoders such as JSON write the date as one plain
     * string rather than as a structure.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LocalDate", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LocalDate) {
        encoder.encodeString(dayMonthYearFormat.format(value))
    }

    override fun deserialize(decoder: Decoder): LocalDate {
        // LocalDate.parse throws when the text does not match the format.
        return LocalDate.parse(decoder.decodeString(), dayMonthYearFormat)
    }
}
