package de.zalrarix.mpmappane.vcmap.layers.graticule

import kotlin.math.abs
import kotlin.math.round

/** Label text for one line, formatted as longitude for meridians and as latitude otherwise. */
fun GraticuleLine.label(
    precision: GridLabelPrecision,
    formatLongitude: (Double, GridLabelPrecision) -> String,
    formatLatitude: (Double, GridLabelPrecision) -> String,
): String =
    if (axis == GridAxis.MERIDIAN) formatLongitude(degrees, precision)
    else formatLatitude(degrees, precision)

/** Pick the label granularity from the major grid line spacing. */
fun gridLabelPrecision(notation: GridNotation, deltas: GridDeltas): GridLabelPrecision =
    when (notation) {
        // Decimal labels carry as many places as the major step needs, so adjacent lines never
        // print the same text.
        GridNotation.DECIMAL -> GridLabelPrecision(GridLabelPrecision.Fields.DEGREES, decimalsFor(deltas.major))
        else -> {
            val major = deltas.major
            // Tests run from coarse to fine, and the first match wins.
            when {
                // Whole-degree grid lines: integer degrees are sufficient.
                major >= 1.0 -> GridLabelPrecision(GridLabelPrecision.Fields.DEGREES, 0)
                // Whole-minute (and coarser sub-degree) lines: degrees + minutes.
                major >= 1.0 / 60.0 -> GridLabelPrecision(GridLabelPrecision.Fields.DEGREES_MINUTES, 0)
                // Finer lines: degrees, minutes and seconds.
                else -> GridLabelPrecision(GridLabelPrecision.Fields.DEGREES_MINUTES_SECONDS, 0)
            }
        }
    }

/** Minimum decimal places needed to express [interval] degrees without losing the grid step (0..5). */
fun decimalsFor(interval: Double): Int {
    var decimals = 0
    var value = abs(interval)
    // The 1e-9 tolerance absorbs binary rounding from repeated scaling. For example, 0.25 becomes
    // 2.5 and then 25, giving 2 decimals. Non-terminating steps such as 1/3 stop at the cap of 5.
    // An interval of 0 returns 0.
    while (decimals < 5 && abs(value - round(value)) > 1e-9) {
        value *= 10.0
        decimals++
    }
    return decimals
}
