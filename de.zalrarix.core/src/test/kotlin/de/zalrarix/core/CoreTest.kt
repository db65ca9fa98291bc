/*
 * Checks DMSFormatter output for each DMSFormat, including a negative angle and rounding that
 * carries into the coarser fields.
 */
package de.zalrarix.core

import de.zalrarix.core.gis.DMSFormat
import de.zalrarix.core.gis.DMSFormatter
import kotlin.test.Test
import kotlin.test.assertEquals

class CoreTest {
    @Test
    fun anglesInDegreesMinutesAndSeconds() {
        assertEquals("12.50°", DMSFormatter(DMSFormat.F, 2, 0).format(12.5))
        assertEquals("12°30'", DMSFormatter(DMSFormat.IF, 0, 0).format(12.5))
        assertEquals("-8°05'06.0\"", DMSFormatter(DMSFormat.III, 1, 0).format(-(8 + 5 / 60.0 + 6 / 3600.0)))
        // Rounding the last field carries into the coarser ones: 59.96' at one place is 1°00.0'.
        assertEquals("1°00.0'", DMSFormatter(DMSFormat.IF, 1, 0).format(59.96 / 60.0))
        // One degree less 0.4" is 3599.6 seconds, which rounds to 3600 and so becomes a whole
        // degree.
        assertEquals("1°00'00\"", DMSFormatter(DMSFormat.III, 0, 0).format(1 - 0.4 / 3600.0))
    }
}
