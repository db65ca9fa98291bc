package de.zalrarix.core.gis

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

/**
 * Writes an angle in degrees as text in the given [format], e.g. `12.5°`, `12°30'` or
 * `12°30'15.5"`. The last field is rounded to [decimalPlaces]; minutes and seconds take two
 * digits; degrees take at least [minDegreeDigits] digits (0: as many as needed).
 */
class DMSFormatter(
    val format: DMSFormat,
    val decimalPlaces: Int,
    val minDegreeDigits: Int,
) {
    init {
        require(decimalPlaces >= 0) { "Decimal places must not be negative: $decimalPlaces" }
    }

    fun format(angleDeg: Double): String {
        // The angle is rounded once, in units of the last field, so a carry runs into the coarser
        // fields (59.96' at one place becomes 1° 00.0').
        val unitsPerDegree = when (format) {
            DMSFormat.F -> 1L
            DMSFormat.IF -> 60L
            DMSFormat.III -> 3600L
        }
        val total = BigDecimal(abs(angleDeg)).multiply(BigDecimal(unitsPerDegree))
            .setScale(decimalPlaces, RoundingMode.HALF_UP)
        val sign = if (angleDeg < 0 && total.signum() != 0) "-" else ""
        val whole = total.toBigInteger().toLong()
        val fraction = total.subtract(BigDecimal(whole))
        val lastDigits = if (format == DMSFormat.F) minDegreeDigits else 2

        val sb = StringBuilder(sign)
        when (format) {
            DMSFormat.F -> sb.append(field(whole, fraction, lastDigits)).append('°')
            DMSFormat.IF -> sb.append(pad(whole / 60, minDegreeDigits)).append('°')
                .append(field(whole % 60, fraction, lastDigits)).append('\'')
            DMSFormat.III -> sb.append(pad(whole / 3600, minDegreeDigits)).append('°')
                .append(pad(whole / 60 % 60, 2)).append('\'')
                .append(field(whole % 60, fraction, lastDigits)).append('"')
        }
        return sb.toString()
    }

    private fun field(whole: Long, fraction: BigDecimal, digits: Int): String {
        val text = pad(whole, digits)
        if (decimalPlaces == 0) return text
        return text + fraction.setScale(decimalPlaces, RoundingMode.HALF_UP).toPlainString().substring(1)
    }

    private fun pad(value: Long, digits: Int): String = value.toString().padStart(digits, '0')
}
