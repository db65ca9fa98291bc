/*
 * Describes a raster's extent and pixel size in target coordinates by pushing pixel corners
 * through a grid-to-CRS transform. The factory rejects rotated, sheared or flipped grids, so the
 * stored edges and positive pixel sizes alone describe the geometry.
 */
package de.valvilor.maptools.converter.core.elevation

import org.opengis.referencing.operation.MathTransform
import kotlin.math.abs

/** Exakte, regelmäßige Nord-Süd-Geometrie eines Rasters in den erwarteten Export-Koordinaten. */
internal data class NativeElevationGrid(
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double,
    val pixelWidth: Double,
    val pixelHeight: Double,
) {
    /**
     * West and north edges count as inside, east and south do not, so a point on an edge shared by
     * two adjacent grids is claimed by only one of them.
     */
    fun contains(x: Double, y: Double): Boolean =
        x >= west && x < east && y > south && y <= north

    companion object {
        fun from(
            gridToCrs: MathTransform,
            lowX: Long,
            lowY: Long,
            highX: Long,
            highY: Long,
        ): NativeElevationGrid {
            // Pixelkanten statt Pixelzentren: der erste Pixel liefert die Achsvektoren, die letzte Ecke die Ausdehnung.
            val source = doubleArrayOf(
                lowX - 0.5, lowY - 0.5,
                lowX + 0.5, lowY - 0.5,
                lowX - 0.5, lowY + 0.5,
                highX + 0.5, highY + 0.5,
            )
            val target = DoubleArray(source.size)
            // Four points go through the transform: the low pixel's outer corner, one pixel step
            // in x, one pixel step in y, and the high pixel's far corner.
            gridToCrs.transform(source, 0, target, 0, 4)
            val xVectorX = target[2] - target[0]
            val xVectorY = target[3] - target[1]
            val yVectorX = target[4] - target[0]
            val yVectorY = target[5] - target[1]
            // The tolerance scales with pixel size but has a floor of 1.0, so 0.5-unit pixels give
            // 1e-9 and 30-unit pixels give 3e-8.
            val tolerance = maxOf(abs(xVectorX), abs(yVectorY), 1.0) * 1e-9
            require(abs(xVectorY) <= tolerance && abs(yVectorX) <= tolerance) {
                "Gedrehte oder geschert referenzierte Höhenraster können ohne Neuberechnung nicht mosaikiert werden."
            }
            // Grid y grows downward, so a north-up raster has a negative yVectorY.
            require(xVectorX > 0.0 && yVectorY < 0.0) {
                "Das Höhenraster muss nach Osten und von Norden nach Süden ausgerichtet sein."
            }
            // The origin corner supplies west and north, and the far corner supplies east and
            // south. The pixel height is stored as a positive value.
            return NativeElevationGrid(
                target[0],
                target[7],
                target[6],
                target[1],
                xVectorX,
                -yVectorY,
            )
        }
    }
}
