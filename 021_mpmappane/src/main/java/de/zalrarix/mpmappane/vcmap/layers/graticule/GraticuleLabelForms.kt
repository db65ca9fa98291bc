package de.zalrarix.mpmappane.vcmap.layers.graticule

import de.zalrarix.core.gis.DMSFormat
import de.zalrarix.core.gis.DMSFormatter

import kotlin.math.abs

/** A longitude as an unsigned angle followed by its hemisphere letter, E or W. */
fun longitudeWithHemisphere(
    degrees: Double,
    precision: GridLabelPrecision,
): String = writtenAsAngle(degrees, precision) + hemisphere(degrees, "E", "W")

/** A latitude as an unsigned angle followed by its hemisphere letter, N or S. */
fun latitudeWithHemisphere(
    degrees: Double,
    precision: GridLabelPrecision,
): String = writtenAsAngle(degrees, precision) + hemisphere(degrees, "N", "S")

/** The hemisphere letter for [degrees]; none at exactly 0°. */
private fun hemisphere(
    degrees: Double,
    positive: String,
    negative: String,
): String =
    when {
        // Kotlin's Double == treats -0.0 as equal to 0.0, so a negative zero gets no letter
        // either.
        degrees == 0.0 -> ""
        degrees < 0 -> negative
        else -> positive
    }

/**
 * The magnitude of [angle], written with the fields and decimal places of [precision];
 * the sign is left to the hemisphere letter.
 */
private fun writtenAsAngle(
    angle: Double,
    precision: GridLabelPrecision,
): String {
    val shape =
        when (precision.fields) {
            GridLabelPrecision.Fields.DEGREES -> DMSFormat.F
            GridLabelPrecision.Fields.DEGREES_MINUTES -> DMSFormat.IF
            GridLabelPrecision.Fields.DEGREES_MINUTES_SECONDS -> DMSFormat.III
        }
    // abs keeps the formatter from writing a sign, since the hemisphere letter already carries it.
    return DMSFormatter(shape, precision.decimalPlaces, 0).format(abs(angle))
}
