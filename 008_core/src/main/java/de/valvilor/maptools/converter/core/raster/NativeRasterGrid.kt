/*
 * Builds an axis-aligned raster extent and pixel size in CRS units from a grid-to-CRS transform;
 * `from` rejects rotated, sheared or non-north-up grids.
 */
package de.valvilor.maptools.converter.core.raster

import kotlin.math.abs
import kotlin.math.max
import org.opengis.referencing.operation.MathTransform

public data class NativeRasterGrid(
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double,
    val pixelWidth: Double,
    val pixelHeight: Double,
) {
    init {
        require(west < east && south < north && pixelWidth > 0.0 && pixelHeight > 0.0) {
            "Das native GeoTIFF-Raster ist ungültig."
        }
    }

    /**
     * West and north edges are included and east and south excluded, so two grids sharing an edge
     * don't both claim a point on it.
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
        ): NativeRasterGrid {
            // Outer corner of the first pixel, one step east, one step south, and the outer corner of the last pixel.
            val centers = doubleArrayOf(
                lowX - 0.5, lowY - 0.5,
                lowX + 0.5, lowY - 0.5,
                lowX - 0.5, lowY + 0.5,
                highX + 0.5, highY + 0.5,
            )
            val transformed = DoubleArray(centers.size)
            // Four points are transformed in one call: indices 0-1 are the first outer corner, 2-3
            // one pixel east, 4-5 one pixel south, and 6-7 the last outer corner.
            gridToCrs.transform(centers, 0, transformed, 0, 4)
            val eastX = transformed[2] - transformed[0]
            val eastY = transformed[3] - transformed[1]
            val southX = transformed[4] - transformed[0]
            val southY = transformed[5] - transformed[1]
            // The tolerance scales with pixel size but is at least 1e-9; for example, eastX 30 and
            // southY -30 give 3e-8.
            val scale = max(abs(eastX), max(abs(southY), 1.0))
            val tolerance = scale * 1.0e-9
            require(abs(eastY) <= tolerance && abs(southX) <= tolerance) {
                "Gedrehte oder geschert referenzierte Bildraster können ohne Neuberechnung nicht mosaikiert werden."
            }
            require(eastX > 0.0 && southY < 0.0) {
                "Das Bildraster muss nach Osten und von Norden nach Süden ausgerichtet sein."
            }
            // Because the last corner uses highX + 0.5 and highY + 0.5, highX and highY are
            // inclusive pixel indices, and pixelHeight stays positive because southY is negative.
            return NativeRasterGrid(
                west = transformed[0],
                south = transformed[7],
                east = transformed[6],
                north = transformed[1],
                pixelWidth = eastX,
                pixelHeight = -southY,
            )
        }
    }
}
