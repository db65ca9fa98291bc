package de.zalrarix.mpmappane.vcmap.layers.graticule

/**
 * Visual parameters of drawn graticule lines. Colors are ARGB `Int`s,
 * widths are in dp and text sizes in sp.
 */
data class GraticuleAppearance(
    val lineArgb: Int = 0xFF6495ED.toInt(),
    val haloArgb: Int = 0xFFFFFFFF.toInt(),
    val majorHaloWidthDp: Double = 3.0,
    val majorWidthDp: Double = 1.5,
    val minorWidthDp: Double = 0.75,
    val labelTextSizeSp: Double = 10.0,
    val labelPlateArgb: Int = 0xFFF3F7FE.toInt(),
    val labelBorderWidthDp: Double = 0.75,
) {
    /**
     * Shared instance; all fields are vals, so copy() derives variants without altering it.
     */
    companion object {
        /** Blue lines with white halos. */
        val Default = GraticuleAppearance()
    }
}
