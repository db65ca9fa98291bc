/*
 * Reads only the header of a LAS/LAZ point cloud and checks its signature, version, point count
 * and extent. It then picks a coordinate reference system and derives a regular raster grid from
 * the average point density. The CRS comes from an embedded WKT record first, then from
 * resolveSidecarCrs. Failing both, it is inferred from the file name and coordinate ranges, or
 * inspection fails. The padded grid envelope is reprojected to WGS 84 for geographic bounds, and
 * everything is returned as a PointCloudLayout together with the header's scale factors and
 * offsets.
 */
package de.valvilor.maptools.converter.core.elevation

import com.github.mreutegg.laszip4j.LASHeader
import com.github.mreutegg.laszip4j.LASReader

import de.valvilor.maptools.converter.core.GeoBounds

import java.nio.file.Path

import kotlin.io.path.name
import kotlin.math.ceil
import kotlin.math.sqrt

import org.apache.sis.geometry.Envelopes
import org.apache.sis.geometry.GeneralEnvelope
import org.apache.sis.referencing.CRS
import org.apache.sis.referencing.CommonCRS
import org.apache.sis.referencing.crs.AbstractCRS
import org.apache.sis.referencing.cs.AxesConvention

internal object PointCloudInspector {
    /**
     * Case-insensitive match for names starting with dom, bdom, dgm or dtm, an optional dash or
     * underscore, and a .las or .laz extension.
     */
    private val HESSEN_POINT_CLOUD = Regex(
        "(?i)^(?:b?dom|dgm|dtm)[-_]?[a-z0-9_-]*\\.(?:las|laz)$",
    )
    /**
     * Every corner of the extent must fall inside these easting and northing windows before the
     * Hessian UTM fallback applies.
     */
    private const val HESSEN_MIN_EASTING = 350_000.0
    private const val HESSEN_MAX_EASTING = 600_000.0
    private const val HESSEN_MIN_NORTHING = 5_400_000.0
    private const val HESSEN_MAX_NORTHING = 5_800_000.0
    /**
     * Caps width × height of the derived grid.
     */
    private const val MAX_RASTER_CELLS = 500_000_000L
    /**
     * The grid may hold at most eight cells per point, which rejects sparse or strip-shaped
     * clouds.
     */
    private const val MAX_CELL_FACTOR = 8L

    fun inspect(path: Path): PointCloudLayout {
        val source = path.toAbsolutePath().normalize()
        val reader = LASReader(source.toFile())
        // Any header failure, including Errors, is rethrown as IllegalArgumentException so callers
        // see one failure type.
        val header = try {
            reader.header
        } catch (exception: Throwable) {
            throw IllegalArgumentException(
                "Die LAS/LAZ-Datei konnte nicht gelesen werden.",
                exception,
            )
        }
        // The signature field may be NUL-padded, so trailing NULs are stripped before comparing.
        require(header.fileSignature.trimEnd('\u0000') == "LASF") {
            "Die Punktwolke besitzt keine LAS-Signatur."
        }
        require(header.versionMajor.toInt() == 1 && header.versionMinor.toInt() in 0..4) {
            "Unterstützt werden LAS-Versionen 1.0 bis 1.4."
        }
        // The 64-bit count is used when positive. Otherwise the legacy 32-bit count is read as
        // unsigned, so values above Int.MAX_VALUE stay positive.
        val pointCount = header.numberOfPointRecords
            .takeIf { it > 0 }
            ?: Integer.toUnsignedLong(header.legacyNumberOfPointRecords)
        require(pointCount >= 4) {
            "Die Punktwolke enthält zu wenige Punkte."
        }
        val minimumX = header.minX
        val minimumY = header.minY
        val maximumX = header.maxX
        val maximumY = header.maxY
        // A finite, non-degenerate extent keeps the area in the cell-size formula positive.
        require(
            listOf(minimumX, minimumY, maximumX, maximumY).all { it.isFinite() } &&
                maximumX > minimumX &&
                maximumY > minimumY,
        ) {
            "Die LAS/LAZ-Ausdehnung ist ungültig."
        }
        val sidecar = resolveSidecarCrs(source)
        val embedded = embeddedWkt(header)
        // An embedded WKT wins over a sidecar even though both are resolved.
        val crs = embedded?.value ?: sidecar?.value ?: when {
            // Hessian elevation tiles without CRS information are assumed to be in UTM
            source.name.matches(HESSEN_POINT_CLOUD) &&
                minimumX in HESSEN_MIN_EASTING..HESSEN_MAX_EASTING &&
                maximumX in HESSEN_MIN_EASTING..HESSEN_MAX_EASTING &&
                minimumY in HESSEN_MIN_NORTHING..HESSEN_MAX_NORTHING &&
                maximumY in HESSEN_MIN_NORTHING..HESSEN_MAX_NORTHING -> CommonCRS.ETRS89.universal(
                50.5,
                9.0,
            )

            // Checked only after the Hessian case, so projected coordinates never reach it unless
            // they happen to lie within degree ranges.
            minimumX >= -180.0 &&
                    maximumX <= 180.0 &&
                    minimumY >= -90.0 &&
                    maximumY <= 90.0 ->
                CommonCRS.WGS84.normalizedGeographic()

            else -> {
                error("Die LAS/LAZ-Punktwolke benötigt einen WKT-CRS oder eine gleichnamige .prj-Datei.")
            }
        }
        // Without a metadata name, the label comes from the CRS. The else label matches the UTM
        // zone containing 9° east used by the Hessian branch.
        val crsName = embedded?.metadataName ?: sidecar?.metadataName ?: when (crs) {
            CommonCRS.WGS84.normalizedGeographic() -> "EPSG:4326 · WGS 84"
            else -> "EPSG:25832 · ETRS89 / UTM zone 32N"
        }
        // Cell size is the side of the average area per point. For example, 1000 m × 1000 m with
        // 250,000 points gives 4 m² per point and a 2 m cell.
        val cellSize = sqrt((maximumX - minimumX) * (maximumY - minimumY) / pointCount)
            .takeIf { it.isFinite() && it > 0.0 }
            ?: error("Aus der Punktdichte konnte keine Rasterweite abgeleitet werden.")
        // The extra cell puts both edges on cell centres: ceil(1000 / 2) + 1 = 501.
        val width = ceil((maximumX - minimumX) / cellSize).toLong() + 1
        val height = ceil((maximumY - minimumY) / cellSize).toLong() + 1
        // This range check makes the later toInt conversions lossless.
        require(width in 2..Int.MAX_VALUE && height in 2..Int.MAX_VALUE) {
            "Das abgeleitete Punktwolkenraster ist zu groß."
        }
        // Both sides are at most Int.MAX_VALUE, so the Long product cannot overflow. In the
        // example, 501 × 501 = 251,001, which stays within 250,000 × 8.
        require(
            width * height <= MAX_RASTER_CELLS &&
                width * height <= pointCount * MAX_CELL_FACTOR,
        ) {
            "Die Punktverteilung ergibt kein sicher rasterbares 2,5D-Oberflächenmodell."
        }
        // Padding by half a cell makes the envelope cover the full area of the edge cells rather
        // than just their centres.
        val envelope = GeneralEnvelope(crs).apply {
            setRange(0, minimumX - cellSize / 2.0, maximumX + cellSize / 2.0)
            setRange(1, minimumY - cellSize / 2.0, maximumY + cellSize / 2.0)
        }
        // In the normalized geographic CRS, axis 0 is longitude and axis 1 is latitude, which the
        // GeoBounds mapping relies on.
        val geographicEnvelope = Envelopes.transform(
            envelope,
            CommonCRS.WGS84.normalizedGeographic(),
        )
        return PointCloudLayout(
            path = source,
            sourceCrs = crs,
            crsName = crsName,
            minimumX = minimumX,
            minimumY = minimumY,
            maximumX = maximumX,
            maximumY = maximumY,
            xScale = header.xScaleFactor,
            yScale = header.yScaleFactor,
            zScale = header.zScaleFactor,
            xOffset = header.xOffset,
            yOffset = header.yOffset,
            zOffset = header.zOffset,
            pointCount = pointCount,
            cellSize = cellSize,
            width = width.toInt(),
            height = height.toInt(),
            geographicBounds = GeoBounds(
                west = geographicEnvelope.getMinimum(0),
                south = geographicEnvelope.getMinimum(1),
                east = geographicEnvelope.getMaximum(0),
                north = geographicEnvelope.getMaximum(1),
            ),
        )
    }

    /**
     * Searches the ordinary records first, then the extended ones. Either list is treated as empty
     * if reading it throws. Lazy sequences stop at the first matching projection record. Returns
     * null when none exists and throws when its WKT cannot be parsed.
     */
    private fun embeddedWkt(header: LASHeader): SidecarCrs? {
        val records = try {
            header.variableLengthRecords.asSequence()
        } catch (_: Throwable) {
            emptySequence()
        }
        val extendedRecords = try {
            header.extendedVariableLengthRecords.asSequence()
        } catch (_: Throwable) {
            emptySequence()
        }
        // Record 2112 under "LASF_Projection" carries the OGC WKT coordinate system
        val wkt = (
            records.mapNotNull { record ->
                if (
                    record.userID.trimEnd('\u0000', ' ') == "LASF_Projection" &&
                    record.recordID == '\u0840'
                ) {
                    record.dataAsString
                } else {
                    null
                }
            } +
                extendedRecords.mapNotNull { record ->
                    if (
                        record.userID.trimEnd('\u0000', ' ') == "LASF_Projection" &&
                        record.recordID == '\u0840'
                    ) {
                        record.dataAsString
                    } else {
                        null
                    }
                }
            ).firstOrNull()?.trim('\u0000', ' ') ?: return null
        val crs = try {
            CRS.fromWKT(wkt)
        } catch (exception: Throwable) {
            throw IllegalArgumentException(
                "Der LAS-WKT-Datensatz enthält kein unterstütztes Koordinatensystem.",
                exception,
            )
        }
        // NORMALIZED axis order puts easting or longitude on axis 0, so it lines up with LAS X.
        val normalized = AbstractCRS.castOrCopy(crs)
            .forConvention(AxesConvention.NORMALIZED)
        return SidecarCrs(
            value = normalized,
            metadataName = normalized.name.toString(),
        )
    }
}
