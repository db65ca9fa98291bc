/*
 * Works out where a GeoTIFF elevation raster sits on Earth: it picks the grid-to-world transform,
 * the raster's bounding envelope, its coordinate reference system and point transforms to and from
 * longitude/latitude. resolveGeoTiffSpatialReference is the entry point: it prefers the embedded
 * raster transform, falls back to a world file when no CRS is embedded, and calls
 * resolveGeoTiffCrs. That function tries the embedded CRS, then a sidecar definition, then an
 * authority code from the GeoTIFF header. resolvedCrs builds the WGS84 transforms through
 * NativeProj when an authority code is known and through Apache SIS otherwise. geographicEnvelope
 * then maps the source envelope into a longitude/latitude box.
 */
package de.valvilor.maptools.converter.core.elevation

import java.nio.file.Path
import kotlin.math.max
import kotlin.math.min
import org.apache.sis.coverage.grid.GridGeometry
import org.apache.sis.coverage.grid.PixelInCell
import org.apache.sis.geometry.GeneralEnvelope
import org.apache.sis.referencing.CRS
import org.apache.sis.referencing.CommonCRS
import org.apache.sis.referencing.crs.AbstractCRS
import org.apache.sis.referencing.cs.AxesConvention
import org.apache.sis.referencing.operation.matrix.Matrices
import org.apache.sis.referencing.operation.transform.MathTransforms
import org.opengis.geometry.Envelope
import org.opengis.referencing.crs.CoordinateReferenceSystem
import org.opengis.referencing.operation.MathTransform

/**
 * CRS84 has longitude first and latitude second, so native transforms give x as longitude, as the
 * SIS fallback with normalizedGeographic does.
 */
private const val WGS84_AUTHORITY_CODE = "OGC:CRS84"

// WKT-1-Definition von CH1903+ / LV95 (EPSG:2056).
private val SWISS_LV95_WKT =
    """
    PROJCS["CH1903+ / LV95",
      GEOGCS["CH1903+",
        DATUM["CH1903+",
          SPHEROID["Bessel 1841",6377397.155,299.1528128],
          TOWGS84[674.374,15.056,405.346,0,0,0,0]],
        PRIMEM["Greenwich",0],
        UNIT["degree",0.0174532925199433]],
      PROJECTION["Hotine_Oblique_Mercator_Azimuth_Center"],
      PARAMETER["latitude_of_center",46.95240555555556],
      PARAMETER["longitude_of_center",7.439583333333333],
      PARAMETER["azimuth",90],
      PARAMETER["rectified_grid_angle",90],
      PARAMETER["scale_factor",1],
      PARAMETER["false_easting",2600000],
      PARAMETER["false_northing",1200000],
      UNIT["metre",1],
      AUTHORITY["EPSG","2056"]]
    """.trimIndent()

internal fun resolveGeoTiffSpatialReference(
    source: Path,
    geometry: GridGeometry,
): ResolvedGeoTiffSpatialReference {
    val embeddedGeometry = geometry.takeIf { it.isDefined(GridGeometry.CRS) }
    // Die World-Datei wird nur gelesen, wenn kein eingebettetes CRS vorhanden ist.
    val worldFileTransform =
        if (embeddedGeometry?.coordinateReferenceSystem == null) readWorldFile(source) else null
    // When a world file exists, its six values are arranged into a 3x3 affine matrix, with indices
    // 0, 2 and 4 as the x row and 1, 3 and 5 as the y row. This matches the world-file order of x
    // scale, y rotation, x rotation, y scale, x origin and y origin. Otherwise the embedded
    // transform is requested for cell centres, which is the same pixel anchor a world file uses.
    val effectiveGrid =
        worldFileTransform?.let { transform ->
            MathTransforms.linear(
                Matrices.create(
                    3,
                    3,
                    doubleArrayOf(
                        transform[0],
                        transform[2],
                        transform[4],
                        transform[1],
                        transform[3],
                        transform[5],
                        0.0,
                        0.0,
                        1.0,
                    ),
                ),
            )
        } ?: geometry.takeIf { it.isDefined(GridGeometry.GRID_TO_CRS) }?.getGridToCRS(PixelInCell.CELL_CENTER)
            ?: throw IllegalArgumentException(
                "Das GeoTIFF besitzt weder eine eingebettete Rastertransformation noch eine World-Datei.",
            )
    // A world-file transform makes the embedded envelope meaningless, so the envelope is then
    // rebuilt from the grid extent and the chosen transform. It is also rebuilt when the geometry
    // has no envelope.
    val rawEnvelope =
        if (worldFileTransform != null || !geometry.isDefined(GridGeometry.ENVELOPE)) {
            envelopeFromGrid(geometry, effectiveGrid)
        } else {
            geometry.envelope
        }
    val resolvedCrs = resolveGeoTiffCrs(source, geometry)
    // An envelope built from the grid never carries a CRS, so it always gets a copy with the
    // resolved CRS attached.
    val sourceEnvelope =
        when {
            rawEnvelope.coordinateReferenceSystem != null -> rawEnvelope
            else ->
                GeneralEnvelope(rawEnvelope).also {
                    it.setCoordinateReferenceSystem(resolvedCrs.value)
                }
        }
    return ResolvedGeoTiffSpatialReference(
        crs = resolvedCrs,
        gridToCrs = effectiveGrid,
        sourceEnvelope = sourceEnvelope,
        usesExternalWorldFile = worldFileTransform != null,
    )
}

internal fun resolveGeoTiffCrs(
    source: Path,
    geometry: GridGeometry,
): ResolvedGeoTiffCrs {
    // The header is read up front so that every successful branch carries it and its authority
    // code into the result.
    val header = readGeoTiffCrsHeader(source)
    if (geometry.isDefined(GridGeometry.CRS)) {
        val embedded = checkNotNull(geometry.coordinateReferenceSystem)
        return resolvedCrs(
            value = embedded,
            metadataName =
                header?.horizontalAuthorityCode?.let { "$it · ${embedded.name}" }
                    ?: embedded.name.toString(),
            authorityCode = header?.horizontalAuthorityCode,
            header = header,
        )
    }
    // The sidecar wins over the header authority code, but only when no CRS is embedded.
    resolveSidecarCrs(source)?.let {
        return resolvedCrs(
            value = it.value,
            metadataName = it.metadataName,
            authorityCode = it.authorityCode,
            header = header,
        )
    }
    // Unlike resolvedCrs, this path does not catch NativeProj failures, so an unknown code throws
    // to the caller. NORMALIZED axes put east before north, which the x/y handling elsewhere
    // relies on.
    header?.horizontalAuthorityCode?.let { authorityCode ->
        val definition = NativeProj.resolve(authorityCode)
        val parsed = AbstractCRS.castOrCopy(CRS.fromWKT(definition.wkt))
        val crs = checkNotNull(parsed.forConvention(AxesConvention.NORMALIZED))
        return ResolvedGeoTiffCrs(
            value = crs,
            metadataName = "$authorityCode · ${definition.name}",
            authorityCode = authorityCode,
            header = header,
            sourceToWgs84 = NativeProj.transform(authorityCode, WGS84_AUTHORITY_CODE),
            wgs84ToSource = NativeProj.transform(WGS84_AUTHORITY_CODE, authorityCode),
        )
    }
    error(
        "Das GeoTIFF besitzt kein lesbares Koordinatenreferenzsystem. Lege eine passende .prj-Datei " +
            "daneben. Der Dateiname wird absichtlich nicht zur CRS-Zuordnung verwendet.",
    )
}

/**
 * Both native transforms must succeed together. If either call throws, the pair becomes null and
 * both directions come from SIS operations between the CRS and normalized WGS84 instead. This
 * means an authority code that NativeProj cannot handle still yields a usable result.
 */
private fun resolvedCrs(
    value: CoordinateReferenceSystem,
    metadataName: String,
    authorityCode: String?,
    header: GeoTiffCrsHeader?,
): ResolvedGeoTiffCrs {
    if (authorityCode != null) {
        val nativeTransforms =
            runCatching {
                NativeProj.transform(authorityCode, WGS84_AUTHORITY_CODE) to
                    NativeProj.transform(WGS84_AUTHORITY_CODE, authorityCode)
            }.getOrNull()
        if (nativeTransforms != null) {
            return ResolvedGeoTiffCrs(
                value = value,
                metadataName = metadataName,
                authorityCode = authorityCode,
                header = header,
                sourceToWgs84 = nativeTransforms.first,
                wgs84ToSource = nativeTransforms.second,
            )
        }
    }
    val wgs84 = CommonCRS.WGS84.normalizedGeographic()
    val toWgs84 = CRS.findOperation(value, wgs84, null).mathTransform.asCoordinateTransform()
    val fromWgs84 = CRS.findOperation(wgs84, value, null).mathTransform.asCoordinateTransform()
    return ResolvedGeoTiffCrs(
        value = value,
        metadataName = metadataName,
        authorityCode = authorityCode,
        header = header,
        sourceToWgs84 = toWgs84,
        wgs84ToSource = fromWgs84,
    )
}

/**
 * Adapts a SIS transform to the project's two-argument point interface by transforming exactly one
 * point through two-element arrays.
 */
private fun MathTransform.asCoordinateTransform(): CoordinateTransform2D =
    CoordinateTransform2D { x, y ->
        val source = doubleArrayOf(x, y)
        val target = DoubleArray(2)
        transform(source, 0, target, 0, 1)
        Coordinate2D(target[0], target[1])
    }

/**
 * Projected edges can curve in geographic coordinates, so the bounding box is sampled along all
 * four edges rather than only at the corners. With the default of 32 segments, each edge is
 * sampled at 33 evenly spaced points, giving 132 transforms. Corners are visited repeatedly, which
 * min/max tolerates. Requiring at least one segment avoids dividing by zero in the fraction.
 */
internal fun ResolvedGeoTiffSpatialReference.geographicEnvelope(edgeSegments: Int = 32): Envelope {
    require(edgeSegments >= 1) { "Die Zahl der Randsegmente muss positiv sein." }
    val left = sourceEnvelope.getMinimum(0)
    val right = sourceEnvelope.getMaximum(0)
    val bottom = sourceEnvelope.getMinimum(1)
    val top = sourceEnvelope.getMaximum(1)
    var west = Double.POSITIVE_INFINITY
    var south = Double.POSITIVE_INFINITY
    var east = Double.NEGATIVE_INFINITY
    var north = Double.NEGATIVE_INFINITY

    fun add(
        x: Double,
        y: Double,
    ) {
        // Each sampled source point is projected to longitude/latitude, and the running extremes
        // only ever widen.
        val point = crs.sourceToWgs84.transform(x, y)
        west = min(west, point.x)
        south = min(south, point.y)
        east = max(east, point.x)
        north = max(north, point.y)
    }

    repeat(edgeSegments + 1) { index ->
        val fraction = index.toDouble() / edgeSegments
        val x = left + (right - left) * fraction
        val y = bottom + (top - bottom) * fraction
        add(x, bottom)
        add(x, top)
        add(left, y)
        add(right, y)
    }
    return GeneralEnvelope(CommonCRS.WGS84.normalizedGeographic()).apply {
        setRange(0, west, east)
        setRange(1, south, north)
    }
}

/**
 * Grid cell indices are inclusive and the transform addresses cell centres, so each bound is
 * pushed outward by half a cell. For example, an extent of 0..99 becomes -0.5..99.5, which spans
 * 100 cells. All four corners are transformed and reduced to per-axis minima and maxima, so
 * rotated or north-up grids with a negative y scale still give min at or below max. The result has
 * no CRS.
 */
private fun envelopeFromGrid(
    geometry: GridGeometry,
    gridToCrs: MathTransform,
): Envelope {
    val extent = geometry.extent
    val minX = extent.getLow(0) - 0.5
    val minY = extent.getLow(1) - 0.5
    val maxX = extent.getHigh(0) + 0.5
    val maxY = extent.getHigh(1) + 0.5
    val corners =
        doubleArrayOf(
            minX,
            minY,
            maxX,
            minY,
            maxX,
            maxY,
            minX,
            maxY,
        )
    val transformed = DoubleArray(corners.size)
    // Transforms four points, which are stored as interleaved x/y pairs.
    gridToCrs.transform(corners, 0, transformed, 0, 4)
    return GeneralEnvelope(2).apply {
        setRange(
            0,
            transformed.filterIndexed { index, _ -> index % 2 == 0 }.min(),
            transformed.filterIndexed { index, _ -> index % 2 == 0 }.max(),
        )
        setRange(
            1,
            transformed.filterIndexed { index, _ -> index % 2 == 1 }.min(),
            transformed.filterIndexed { index, _ -> index % 2 == 1 }.max(),
        )
    }
}

/**
 * This applies the same rule as sourceEnvelope: a CRS already present is kept. Otherwise a copy
 * gets the given CRS, so the geometry's own envelope is left unchanged.
 */
internal fun GridGeometry.envelopeWith(crs: CoordinateReferenceSystem): Envelope {
    val value = envelope
    return if (value.coordinateReferenceSystem != null) {
        value
    } else {
        GeneralEnvelope(value).also { it.setCoordinateReferenceSystem(crs) }
    }
}

/**
 * Parses the fixed LV95 definition on every call and normalizes it to east-then-north axis order.
 */
internal fun swissLv95Crs(): CoordinateReferenceSystem =
    AbstractCRS.castOrCopy(CRS.fromWKT(SWISS_LV95_WKT))
        .forConvention(AxesConvention.NORMALIZED)
