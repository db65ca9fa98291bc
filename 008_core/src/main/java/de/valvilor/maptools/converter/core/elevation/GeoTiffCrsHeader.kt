/*
 * Pulls EPSG codes out of a GeoTIFF GeoKey directory by scanning it once per key when the object
 * is built. It then formats them as "EPSG:<code>" strings, using the projected code ahead of the
 * geographic one for the horizontal code.
 */
package de.valvilor.maptools.converter.core.elevation

internal data class GeoTiffCrsHeader(
    val geoKeyDirectory: ShortArray,
    val geoDoubleParams: DoubleArray,
    val geoAsciiParams: String,
) {
    val projectedEpsgCode: Int? = shortGeoKey(PROJECTED_CRS_KEY)
    val geographicEpsgCode: Int? = shortGeoKey(GEOGRAPHIC_CRS_KEY)
    val verticalEpsgCode: Int? = shortGeoKey(VERTICAL_CRS_KEY)
    val horizontalAuthorityCode: String? = (projectedEpsgCode ?: geographicEpsgCode)?.let { "EPSG:$it" }
    val verticalAuthorityCode: String? = verticalEpsgCode?.let { "EPSG:$it" }

    // Reads a single inline short value for the given GeoKey; 0 and 32767 are treated as absent.
    private fun shortGeoKey(keyId: Int): Int? {
        if (geoKeyDirectory.size < 4) return null
        // Masking with 0xFFFF reads each short as unsigned, so stored values above 32767 do not
        // turn negative.
        val keyCount = geoKeyDirectory[3].toInt() and 0xFFFF
        // Clamping to the entries the array really holds stops an overstated key count from
        // indexing past the end; size 10 gives (10-4)/4 = 1 entry.
        val entryCount = minOf(keyCount, (geoKeyDirectory.size - 4) / 4)
        repeat(entryCount) { index ->
            val offset = 4 + index * 4
            val id = geoKeyDirectory[offset].toInt() and 0xFFFF
            val location = geoKeyDirectory[offset + 1].toInt() and 0xFFFF
            val count = geoKeyDirectory[offset + 2].toInt() and 0xFFFF
            val value = geoKeyDirectory[offset + 3].toInt() and 0xFFFF
            // Only inline single values (location 0, count 1) qualify, any other entry moves on to
            // the next, and the first match wins.
            if (id != keyId || location != 0 || count != 1 || value == 0 || value == USER_DEFINED_CODE) return@repeat
            return value
        }
        return null
    }
}
