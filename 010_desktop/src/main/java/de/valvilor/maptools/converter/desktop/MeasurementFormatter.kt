/*
 * Turns kilometre distances, square-kilometre areas and metre elevations into locale-formatted
 * text in metric or imperial units, and parses a typed radius back into kilometres. Radii pass
 * through toDisplayRadius and fromDisplayRadius, so the user reads and types kilometres or miles
 * while callers always supply and receive kilometres. parseRadius checks typed text against the
 * same rounded text that formatEditableRadius shows for each bound.
 */
package de.valvilor.maptools.converter.desktop

import java.text.DecimalFormat
import java.text.NumberFormat
import kotlin.math.abs

class MeasurementFormatter(
    val system: MeasurementSystem,
    language: AppLanguage,
) {
    private val locale = language.locale

    /**
     * The unit label matches the unit that toDisplayRadius produces.
     */
    val radiusUnit: String
        get() = if (system == MeasurementSystem.METRIC) "km" else "mi"

    /**
     * Metric switches to whole metres below 1 km, e.g. 0.42 → "420 m". Imperial switches to feet
     * below 0.1 mi, e.g. 0.1 km → 0.0621 mi → "328 ft".
     */
    fun formatDistance(kilometers: Double): String = when (system) {
        MeasurementSystem.METRIC ->
            if (abs(kilometers) < 1.0) "${number(kilometers * 1_000.0, 0)} m" else "${number(kilometers, 1)} km"

        MeasurementSystem.IMPERIAL -> {
            val miles = kilometers * KILOMETERS_TO_MILES
            if (abs(miles) < 0.1) "${number(miles * FEET_PER_MILE, 0)} ft" else "${number(miles, 1)} mi"
        }
    }

    fun formatArea(squareKilometers: Double): String = when (system) {
        MeasurementSystem.METRIC ->
            when {
                // Below 0.01 km² the value is shown in hectares, e.g. 0.005 km² → "0.50 ha"; from
                // 100 km² upward decimals are dropped.
                abs(squareKilometers) < 0.01 -> "${number(squareKilometers * 100.0, 2)} ha"
                abs(squareKilometers) < 100.0 -> "${number(squareKilometers, 2)} km\u00b2"
                else -> "${number(squareKilometers, 0)} km\u00b2"
            }

        MeasurementSystem.IMPERIAL -> {
            val miles = squareKilometers * SQUARE_KILOMETERS_TO_SQUARE_MILES
            // Below one square mile the value is shown in acres, e.g. 1 km² → 0.3861 mi² → "247.11
            // ac".
            if (abs(miles) < 1.0) {
                "${number(miles * ACRES_PER_SQUARE_MILE, 2)} ac"
            } else {
                "${number(miles, if (abs(miles) < 100.0) 2 else 0)} mi\u00b2"
            }
        }
    }

    fun formatElevation(meters: Double): String = when (system) {
        MeasurementSystem.METRIC -> "${number(meters, 0)} m"
        MeasurementSystem.IMPERIAL -> "${number(meters * FEET_PER_METER, 0)} ft"
    }

    /**
     * Gives up to three decimals with no grouping and no trailing zeros, e.g. 10 km in imperial →
     * "6.214".
     */
    fun formatEditableRadius(kilometers: Double): String = editableNumber(toDisplayRadius(kilometers), 3)

    fun parseRadius(
        text: String,
        minimumKilometers: Double,
        maximumKilometers: Double,
        strings: AppStrings,
    ): Result<Double> = runCatching {
        // error and require throw inside runCatching, so a bad value becomes a failed Result
        // carrying the localized message.
        val displayValue = parseLocalizedNumber(text)
            ?: error(strings["error.radius.number"])
        val kilometers = fromDisplayRadius(displayValue)
        // A value typed exactly as a bound is shown is accepted and held to the kilometre range.
        val shownAsBound = displayValue == shownRadius(minimumKilometers) ||
            displayValue == shownRadius(maximumKilometers)
        // In imperial a 10 km maximum shows as 6.214 mi, which converts back to about 10.0005 km.
        // That is just outside the range, so it passes only through shownAsBound and is then
        // clamped to 10.
        require(kilometers in minimumKilometers..maximumKilometers || shownAsBound) {
            strings(
                "error.radius.range",
                formatEditableRadius(minimumKilometers),
                formatEditableRadius(maximumKilometers),
                radiusUnit,
            )
        }
        kilometers.coerceIn(minimumKilometers, maximumKilometers)
    }

    /**
     * Uses the locale's integer format, including its digit grouping.
     */
    fun formatCount(value: Long): String = NumberFormat.getIntegerInstance(locale).format(value)

    /**
     * Re-parses the editable text so the comparison uses the rounded value the user sees, and
     * falls back to the unrounded value if that text does not parse.
     */
    private fun shownRadius(kilometers: Double): Double =
        parseLocalizedNumber(formatEditableRadius(kilometers)) ?: toDisplayRadius(kilometers)

    private fun toDisplayRadius(kilometers: Double): Double = when (system) {
        MeasurementSystem.METRIC -> kilometers
        MeasurementSystem.IMPERIAL -> kilometers * KILOMETERS_TO_MILES
    }

    private fun fromDisplayRadius(value: Double): Double = when (system) {
        MeasurementSystem.METRIC -> value
        MeasurementSystem.IMPERIAL -> value / KILOMETERS_TO_MILES
    }

    /**
     * Minimum and maximum decimals are equal, so 2 always yields two digits, e.g. "3.00".
     */
    private fun number(value: Double, decimals: Int): String =
        NumberFormat.getNumberInstance(locale).apply {
            minimumFractionDigits = decimals
            maximumFractionDigits = decimals
            isGroupingUsed = true
        }.format(value)

    private fun editableNumber(value: Double, decimals: Int): String =
        (NumberFormat.getNumberInstance(locale) as DecimalFormat).apply {
            minimumFractionDigits = 0
            maximumFractionDigits = decimals
            isGroupingUsed = false
        }.format(value)

    // Accepts either '.' or ',' as the decimal separator, but at most one of them.
    private fun parseLocalizedNumber(value: String): Double? {
        // Dropping ordinary and no-break spaces lets grouped input such as "1 234,5" parse as
        // 1234.5.
        val normalized = value.trim().replace("\u00a0", "").replace(" ", "")
        if (normalized.isEmpty()) return null
        val decimalSeparators = normalized.count { it == '.' || it == ',' }
        if (decimalSeparators > 1) return null
        return normalized.replace(',', '.').toDoubleOrNull()
    }

    private companion object {
        /**
         * fromDisplayRadius divides by the same factor that toDisplayRadius multiplies by, so a
         * radius converts back without loss apart from rounding.
         */
        const val KILOMETERS_TO_MILES = 0.621371192237334
        const val SQUARE_KILOMETERS_TO_SQUARE_MILES = 0.386102158542446
        const val FEET_PER_MILE = 5_280.0
        const val FEET_PER_METER = 3.280839895013123
        const val ACRES_PER_SQUARE_MILE = 640.0
    }
}
