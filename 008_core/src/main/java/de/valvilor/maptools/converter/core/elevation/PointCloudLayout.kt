/*
 * Holds one point cloud file's source coordinate system, projected extent, per-axis scale and
 * offset, point count and a raster grid of width by height cells, plus its geographic bounds. The
 * metadata property turns that grid and those bounds into elevation metadata.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.ElevationMetadata
import de.valvilor.maptools.converter.core.GeoBounds
import java.nio.file.Path
import org.opengis.referencing.crs.CoordinateReferenceSystem

internal data class PointCloudLayout(
    val path: Path,
    val sourceCrs: CoordinateReferenceSystem,
    val crsName: String,
    val minimumX: Double,
    val minimumY: Double,
    val maximumX: Double,
    val maximumY: Double,
    val xScale: Double,
    val yScale: Double,
    val zScale: Double,
    val xOffset: Double,
    val yOffset: Double,
    val zOffset: Double,
    val pointCount: Long,
    val cellSize: Double,
    val width: Int,
    val height: Int,
    val geographicBounds: GeoBounds,
) {
    /**
     * Recomputed on every read. Each degree span per cell is the geographic span divided by the
     * cell count, so 0.01 degrees of longitude over 100 columns gives 0.0001 degrees per column.
     */
    val metadata: ElevationMetadata
        get() {
            val longitudeSpan = geographicBounds.east - geographicBounds.west
            val latitudeSpan = geographicBounds.north - geographicBounds.south
            // The length of a degree east to west depends on latitude, so the midpoint is used for
            // the whole extent.
            val centreLatitude = (geographicBounds.north + geographicBounds.south) /
                2.0
            val meterPerWidthCell = longitudeDegreesToMeters(
                degrees = longitudeSpan / width,
                latitude = centreLatitude,
            )
            val meterPerHeightCell = latitudeDegreesToMeters(latitudeSpan / height)
            return ElevationMetadata(
                bounds = geographicBounds,
                width = width,
                height = height,
                resolutionMeters = maxOf(meterPerWidthCell, meterPerHeightCell),
                noDataValue = Double.NaN,
                coordinateReferenceSystem = crsName,
            )
        }
}
