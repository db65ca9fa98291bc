package de.valvilor.maptools.converter.desktop

import java.util.Locale

private val fileSizeUnits = listOf("B", "KB", "MB", "GB", "TB")

/** Binary steps with one decimal above bytes, e.g. 1536 gives "1.5 KB". */
fun formatFileSize(bytes: Long): String {
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1024.0 && unit < fileSizeUnits.lastIndex) {
        value /= 1024.0
        unit++
    }
    return if (unit == 0) "$bytes B" else String.format(Locale.ROOT, "%.1f %s", value, fileSizeUnits[unit])
}

/** Degrees with five decimals (about one metre), e.g. 8.4 gives "8.40000°". */
fun formatCoordinate(degrees: Double): String = String.format(Locale.ROOT, "%.5f°", degrees)

/** A fraction 0..1 as a whole percentage, e.g. 0.253 gives "25 %". */
fun formatPercent(fraction: Float): String = String.format(Locale.ROOT, "%.0f %%", fraction * 100f)

/** Degrees for a text field: up to six decimals, a dot, no unit and no trailing zeros. */
fun Double.formatEditableCoordinate(): String =
    String.format(Locale.ROOT, "%.6f", this).trimEnd('0').trimEnd('.')
