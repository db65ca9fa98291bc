package de.zalrarix.mpmappane.vcmap.layers.graticule

/** The value fields and decimal places a coordinate label uses. */
data class GridLabelPrecision(val fields: Fields, val decimalPlaces: Int) {
    /**
     * Declared from coarsest to finest: degrees, then minutes, then seconds.
     */
    enum class Fields { DEGREES, DEGREES_MINUTES, DEGREES_MINUTES_SECONDS }
}
