/*
 * Defines the shared day.month.year date format that DayMonthYearSerializer reads and writes.
 */
@file:JvmName("MapTileSourceConfigKt")

package de.zalrarix.mpmappane.maps.model.configs

import kotlinx.datetime.LocalDate
import kotlinx.datetime.format.char

internal val dayMonthYearFormat = LocalDate.Format {
    day()
    char('.')
    monthNumber()
    char('.')
    year()
}
