/*
 * Reads elevations from a GeoTIFF file through Apache SIS. The constructor opens the store, takes
 * the first grid coverage in converted values and renders it to an image. It then builds a
 * transform chain from normalized WGS84 longitude/latitude through the file's CRS to grid indices.
 * sample pushes a point through that chain, rounds to the nearest cell, finds the image tile
 * holding it and reads band 0. Non-finite values and values equal to the no-data value come back
 * as null. The store stays open until close.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds

import java.awt.image.RenderedImage
import java.nio.file.Path

import kotlin.math.floor
import kotlin.math.roundToInt

import org.apache.sis.coverage.grid.GridCoverage
import org.apache.sis.coverage.grid.GridExtent
import org.apache.sis.coverage.grid.GridGeometry
import org.apache.sis.coverage.grid.PixelInCell
import org.apache.sis.geometry.DirectPosition2D
import org.apache.sis.referencing.CRS
import org.apache.sis.referencing.CommonCRS
import org.apache.sis.storage.Aggregate
import org.apache.sis.storage.DataStore
import org.apache.sis.storage.DataStores
import org.apache.sis.storage.GridCoverageResource
import org.opengis.referencing.crs.CoordinateReferenceSystem
import org.opengis.referencing.operation.MathTransform

private class GeoTiffElevationSource(
    path: Path,
    override val bounds: GeoBounds,
) : ElevationSource {
    private val store: DataStore = DataStores.open(path.toFile())
    /**
     * Only an Aggregate store is searched, so a store that is not an Aggregate ends in the error
     * as well.
     */
    private val resource: GridCoverageResource = (store as? Aggregate)
        ?.components()
        ?.filterIsInstance<GridCoverageResource>()
        ?.firstOrNull()
        ?: error("Die GeoTIFF-Datei enthält kein Höhenraster.")
    private val coverage: GridCoverage = resource.read(null, *intArrayOf()).forConvertedValues(true)
    private val geometry: GridGeometry = coverage.gridGeometry
    private val extent: GridExtent = geometry.extent
    private val image: RenderedImage = coverage.render(null)
    private val sourceCrs: CoordinateReferenceSystem = geometry.coordinateReferenceSystem
        ?: error("Das GeoTIFF besitzt kein Koordinatenreferenzsystem.")
    private val wgs84ToSource: MathTransform =
        CRS.findOperation(CommonCRS.WGS84.normalizedGeographic(), sourceCrs, null).mathTransform
    /**
     * Inverted at cell centres, so rounding a transformed coordinate selects the nearest cell.
     */
    private val sourceToGrid: MathTransform = geometry.getGridToCRS(PixelInCell.CELL_CENTER).inverse()

    // Falls back to the GDAL no-data tag when the first band declares no background value.
    private val noData = coverage.sampleDimensions.firstOrNull()
        ?.background
        ?.orElse(null)
        ?.toDouble()
        ?: readGeoTiffGdalNoData(path)
    /**
     * Takes the coarser axis: bounds 1 degree wide over 3600 columns give about 0.000278 degrees.
     */
    override val cellSizeDegrees: Double = maxOf(
        (bounds.east - bounds.west) / extent.getSize(0),
        (bounds.north - bounds.south) / extent.getSize(1),
    )

    @Synchronized
    override fun sample(longitude: Double, latitude: Double): Double? {
        val geographic = DirectPosition2D(longitude, latitude)
        val source = wgs84ToSource.transform(geographic, null)
        val grid = sourceToGrid.transform(source, null)
        val column = grid.getOrdinate(0).roundToInt().toLong()
        val row = grid.getOrdinate(1).roundToInt().toLong()
        // Points outside the raster extent yield null instead of a clamped edge value.
        if (!extent.contains(column, row)) return null

        // Grid indices are shifted into image pixel space, because the image origin need not equal
        // the extent's low corner.
        val x = image.minX + (column - extent.getLow(0)).toInt()
        val y = image.minY + (row - extent.getLow(1)).toInt()
        // floor rather than integer division keeps the tile index right when the pixel lies left
        // of or above the tile grid offset.
        val tileX = floor((x - image.tileGridXOffset).toDouble() / image.tileWidth).toInt()
        val tileY = floor((y - image.tileGridYOffset).toDouble() / image.tileHeight).toInt()
        val value = image.getTile(tileX, tileY).getSampleDouble(x, y, 0)
        return value.takeIf { it.isFinite() && (noData == null || it != noData) }
    }

    override fun close() {
        store.close()
    }
}
