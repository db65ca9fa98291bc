/*
 * Opens a raster file with Apache SIS, takes the first grid coverage it contains, and derives its
 * geographic bounds, size, approximate resolution in meters, CRS name, band count, bit depth and
 * alpha flag. Only one cell at the grid's low corner is read and rendered, which is enough to
 * learn the sample and color models. inspect also classifies the file as orthophoto or elevation
 * from its lowercase name and band count; read returns only the metadata.
 */
package de.valvilor.maptools.converter.core.raster

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoTiffRoleSelection
import de.valvilor.maptools.converter.core.RasterImageMetadata
import de.valvilor.maptools.converter.core.elevation.geographicEnvelope
import de.valvilor.maptools.converter.core.elevation.requireDeferredTileLoading
import de.valvilor.maptools.converter.core.elevation.resolveGeoTiffSpatialReference
import java.awt.image.DataBuffer
import java.nio.file.Path
import kotlin.math.cos
import kotlin.math.max
import org.apache.sis.storage.Aggregate
import org.apache.sis.storage.DataStores
import org.apache.sis.storage.GridCoverageResource

/**
 * Reads GeoTIFF raster metadata by probing a single pixel instead of loading the whole image.
 *
 * The metrical resolution is reported as the larger edge of one pixel in meters.
 */
public object RasterImageMetadataReader {
    /**
     * Substrings matched against the lowercased file name; a match marks the file as an orthophoto
     * even when it has a single band.
     */
    private val IMAGE_NAME_HINTS: Set<String> = setOf("swissimage", "orthophoto", "ortho", "_dop", "dop-")

    public fun read(source: Path): RasterImageMetadata = inspect(source).metadata

    public fun inspect(source: Path): GeoTiffRasterInspection {
        // The store is closed when inspection ends; for an aggregate only the first grid coverage
        // component is used, and any other kind of store is rejected.
        DataStores.open(source.toFile()).use { store ->
            val coverage = when (store) {
                is GridCoverageResource -> store
                is Aggregate -> store.components().filterIsInstance<GridCoverageResource>().firstOrNull()
                else -> null
            } ?: error("Die TIFF-Datei enthält kein lesbares Bildraster.")
            requireDeferredTileLoading(coverage)
            val geometry = coverage.gridGeometry
            val extent = geometry.extent
            val width = extent.getSize(0).toInt()
            val height = extent.getSize(1).toInt()
            require(width > 0 && height > 0) { "Das TIFF-Bildraster ist leer." }
            val crs = resolveGeoTiffSpatialReference(source, geometry)
            val bounds = crs.geographicEnvelope().let { GeoBounds(it.getMinimum(0), it.getMinimum(1), it.getMaximum(0), it.getMaximum(1)) }
            // Extent of one cell at the low corner in both dimensions; reading only this subgrid
            // yields the models without decoding the whole image.
            val pixel = extent.withRange(0, extent.getLow(0), extent.getLow(0))
                .withRange(1, extent.getLow(1), extent.getLow(1))
            val sample = coverage.read(geometry.derive().subgrid(pixel).build()).render(null)
            require(sample.sampleModel.numBands in 1..4) {
                "Unterstützt werden GeoTIFFs mit einem Höhenkanal oder einem bis vier Bildkanälen; gefunden: ${sample.sampleModel.numBands}."
            }
            // Largest per-band sample size; when that is 0, the size of the data type is used
            // instead.
            val bitsPerSample = sample.sampleModel.let { model -> (0 until sample.sampleModel.numBands).maxOf(model::getSampleSize) }
            val latitudeCenter = (bounds.north + bounds.south) / 2.0
            // Degrees per pixel are converted with fixed meters-per-degree factors, longitude
            // scaled by the cosine of the centre latitude: 0.0001° at 60° gives about 5.57 m
            // horizontally and 11.06 m vertically, so 11.06 m is reported.
            val horizontalPixel = longitudeDegreesToMeters((bounds.east - bounds.west) / width, latitudeCenter)
            val verticalPixel = latitudeDegreesToMeters((bounds.north - bounds.south) / height)
            val metadata = RasterImageMetadata(
                bounds,
                width,
                height,
                max(horizontalPixel, verticalPixel),
                crs.crs.metadataName,
                sample.sampleModel.numBands,
                bitsPerSample.takeIf { it > 0 } ?: DataBuffer.getDataTypeSize(sample.sampleModel.dataType),
                sample.colorModel?.hasAlpha() ?: false,
            )
            val name = source.fileName.toString().lowercase()
            // Name hints come first, then more than one band; everything else counts as elevation,
            // so a single-band file named "dop-…" is still an orthophoto.
            val role = when {
                name.containsAny(IMAGE_NAME_HINTS) -> GeoTiffRoleSelection.ORTHOPHOTO
                sample.sampleModel.numBands > 1 -> GeoTiffRoleSelection.ORTHOPHOTO
                else -> GeoTiffRoleSelection.ELEVATION
            }
            return GeoTiffRasterInspection(metadata, role)
        }
    }

    private fun String.containsAny(values: Set<String>): Boolean = values.any { contains(it) }

    private fun longitudeDegreesToMeters(degrees: Double, latitude: Double): Double = degrees * 111320.0 * cos(Math.toRadians(latitude))

    private fun latitudeDegreesToMeters(degrees: Double): Double = degrees * 110574.0
}
