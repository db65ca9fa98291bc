package de.valvilor.maptools.converter.core.elevation

/** Zero-based token indices of the X, Y and Z values in an XYZ/CSV line. */
internal data class XyzColumns(
    val x: Int,
    val y: Int,
    val z: Int,
)

/** One parsed XYZ/CSV point. */
internal data class XyzPoint(
    val x: Double,
    val y: Double,
    val z: Double,
)
