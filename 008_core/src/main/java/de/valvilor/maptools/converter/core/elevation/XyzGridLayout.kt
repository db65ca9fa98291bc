/*
 * Holds the size, origin, step sizes, row offsets, no-data value and reference system of an XYZ
 * elevation grid, and builds elevation metadata from them when asked.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.ElevationMetadata
import de.valvilor.maptools.converter.core.GeoBounds
import java.nio.file.Path
import org.opengis.referencing.crs.CoordinateReferenceSystem

internal data class XyzGridLayout(
    val path: Path,
    val width: Int,
    val height: Int,
    val firstX: Double,
    val firstY: Double,
    val xStep: Double,
    val yStep: Double,
    val rowOffsets: LongArray,
    val noDataValue: Double?,
    val sourceCrs: CoordinateReferenceSystem,
    val crsName: String,
    val geographicBounds: GeoBounds,
    val headerColumns: XyzColumns?,
) {
    /**
     * Built fresh on every read. The resolution is the larger of a cell's east-west and
     * north-south size in meters. For a 1° by 0.5° box with 100 by 100 cells, that compares 0.01°
     * of longitude, taken at the middle latitude, with 0.005° of latitude.
     */
    val metadata: ElevationMetadata
        get() {
            val horizontal = longitudeDegreesToMeters(
                (geographicBounds.east - geographicBounds.west) / width,
                (geographicBounds.north + geographicBounds.south) / 2,
            )
            val vertical = latitudeDegreesToMeters((geographicBounds.north - geographicBounds.south) / height)
            return ElevationMetadata(
                geographicBounds,
                width,
                height,
                maxOf(horizontal, vertical),
                noDataValue,
                crsName,
            )
        }
}
