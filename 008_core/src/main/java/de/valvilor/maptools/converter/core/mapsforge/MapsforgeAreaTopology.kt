/*
 * Converts Mapsforge ways into JTS geometries and WKB bytes, and decode rebuilds them from those
 * bytes. consolidateSpatially merges all geometries of one group and hands the result to its
 * callback once, or not at all when nothing usable remains. intersector turns selection regions
 * into prepared polygons for repeated hit tests. canonicalRing gives output rings a fixed start
 * point.
 */
package de.valvilor.maptools.converter.core.mapsforge

import de.valvilor.maptools.converter.core.EARTH_MEAN_RADIUS_KM
import de.valvilor.maptools.converter.core.GeoCircleRegion
import de.valvilor.maptools.converter.core.GeoPolygonRegion
import de.valvilor.maptools.converter.core.GeoRectangleRegion
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.LinearRing
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.prep.PreparedGeometry
import org.locationtech.jts.geom.prep.PreparedGeometryFactory
import org.locationtech.jts.io.WKBReader
import org.locationtech.jts.io.WKBWriter
import org.locationtech.jts.operation.linemerge.LineMerger
import org.locationtech.jts.operation.polygonize.Polygonizer
import org.locationtech.jts.operation.union.UnaryUnionOp
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.datastore.Way
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * JTS geometry helpers for Mapsforge area features (x = longitude, y = latitude). Areas read tile
 * by tile are stored as WKB, then joined per tag group: closed parts are unioned into polygons,
 * open parts are noded and polygonized, and edges that close no ring stay as lines.
 */
internal object MapsforgeAreaTopology {
    /**
     * One default factory builds and decodes all geometries, so encoded and decoded shapes share
     * its precision settings.
     */
    private val factory = GeometryFactory()
    /**
     * Circles become 72-sided polygons, with one vertex every 5 degrees of bearing.
     */
    private const val CIRCLE_SEGMENTS = 72

    class EncodedGeometry(val bytes: ByteArray, val geometry: Geometry)

    class Result(val polygons: List<Polygon>, val remainingLines: List<LineString>)

    class Intersector(private val regions: List<PreparedGeometry>) {
        fun intersects(geometry: Geometry): Boolean = regions.any { it.intersects(geometry) }
    }

    fun intersector(regions: List<GeoSelectionRegion>): Intersector =
        Intersector(regions.map { PreparedGeometryFactory.prepare(regionGeometry(it)) })

    /** A way's closed components become polygons (first ring the shell), open ones lines. */
    fun encode(way: Way): EncodedGeometry? {
        val components = way.latLongs.filter { it.size >= 2 }.map { it.toCoordinates() }
        if (components.isEmpty()) return null
        // A closed component needs at least four points with equal first and last coordinates, the
        // smallest ring JTS accepts. Shorter or unclosed components stay lines.
        val (closed, open) = components.partition { it.size >= 4 && it.first() == it.last() }
        val parts = mutableListOf<Geometry>()
        if (closed.isNotEmpty()) {
            val shell = factory.createLinearRing(closed.first())
            val holes = closed.drop(1).map(factory::createLinearRing).toTypedArray()
            val polygon = factory.createPolygon(shell, holes)
            // Later closed components are passed as holes of the first, in the order they come. An
            // invalid polygon goes through buffer(0), which may change or drop parts.
            parts += if (polygon.isValid) polygon else polygon.buffer(0.0)
        }
        open.forEach { parts += factory.createLineString(it) }
        val geometry = if (parts.size == 1) parts.single() else factory.buildGeometry(parts)
        // buffer(0) of a degenerate ring can be empty, and such a way gives null.
        if (geometry.isEmpty) return null
        return EncodedGeometry(WKBWriter().write(geometry), geometry)
    }

    fun decode(bytes: ByteArray): Geometry = WKBReader(factory).read(bytes)

    fun lineGeometry(component: Array<LatLong>): Geometry? =
        component.toCoordinates().takeIf { it.size >= 2 }?.let(factory::createLineString)

    /** Joins all geometries of one tag group and reports the resulting polygons and open lines. */
    fun consolidateSpatially(geometries: Sequence<Geometry>, action: (Result) -> Unit) {
        val areas = mutableListOf<Geometry>()
        val lines = mutableListOf<Geometry>()
        geometries.forEach { geometry ->
            for (index in 0 until geometry.numGeometries) {
                val part = geometry.getGeometryN(index)
                // Multi-geometries are split into their parts. Points and other zero-dimensional
                // parts are dropped.
                if (part is Polygon || part.dimension == 2) areas += part else if (part.dimension == 1) lines += part
            }
        }
        if (areas.isEmpty() && lines.isEmpty()) return
        val remainingLines = mutableListOf<LineString>()
        if (lines.isNotEmpty()) {
            // Noding the lines makes touching segments from neighbouring tiles share vertices.
            val noded = UnaryUnionOp.union(lines)
            // Only faces that form valid polygonal output are extracted. The edges the polygonizer
            // leaves over are merged below into the longest possible lines.
            val polygonizer = Polygonizer(true)
            polygonizer.add(noded)
            @Suppress("UNCHECKED_CAST")
            areas += polygonizer.polygons as Collection<Polygon>
            val merger = LineMerger()
            merger.add(polygonizer.dangles as Collection<Geometry>)
            merger.add(polygonizer.cutEdges as Collection<Geometry>)
            merger.add(polygonizer.invalidRingLines as Collection<Geometry>)
            @Suppress("UNCHECKED_CAST")
            remainingLines += merger.mergedLineStrings as Collection<LineString>
        }
        val polygons = if (areas.isEmpty()) {
            emptyList()
        } else {
            // The union fuses overlapping and touching areas, such as one area cut at tile edges.
            // Sorting by minimum x, then minimum y, gives a fixed output order.
            val union = UnaryUnionOp.union(areas)
            (0 until union.numGeometries).map { union.getGeometryN(it) }.filterIsInstance<Polygon>()
                .filter { !it.isEmpty }
                .sortedWith(compareBy({ it.envelopeInternal.minX }, { it.envelopeInternal.minY }))
        }
        action(Result(polygons, remainingLines))
    }

    /** A closed ring as LatLong, starting at its smallest coordinate so equal rings read alike. */
    fun canonicalRing(ring: LineString): List<LatLong> {
        // Removes the ring's closing point, rotates the ring and closes it again. Example:
        // (2,0),(0,1),(1,1),(2,0) starts at index 1, the smallest x, and becomes
        // (0,1),(1,1),(2,0),(0,1). Each point then turns into LatLong(latitude = y, longitude =
        // x).
        val coordinates = ring.coordinates.dropLast(1)
        val start = coordinates.indices.minWith(compareBy({ coordinates[it].x }, { coordinates[it].y }))
        val ordered = coordinates.drop(start) + coordinates.take(start)
        return (ordered + ordered.first()).map { LatLong(it.y, it.x) }
    }

    private fun Array<LatLong>.toCoordinates(): Array<Coordinate> =
        map { Coordinate(it.longitude, it.latitude) }.toTypedArray()

    /**
     * Selection regions use latitude/longitude, so each vertex is swapped to x = longitude.
     * Polygons are closed by repeating the first vertex. The circle's 73rd point reuses the
     * bearing of index 0, so the ring ends where it starts.
     */
    private fun regionGeometry(region: GeoSelectionRegion): Geometry = when (region) {
        is GeoRectangleRegion -> factory.toGeometry(
            org.locationtech.jts.geom.Envelope(region.bounds.west, region.bounds.east, region.bounds.south, region.bounds.north),
        )
        is GeoPolygonRegion -> factory.createPolygon(
            (region.vertices + region.vertices.first()).map { Coordinate(it.longitude, it.latitude) }.toTypedArray(),
        )
        is GeoCircleRegion -> factory.createPolygon(
            List(CIRCLE_SEGMENTS + 1) { index -> circlePoint(region, 2.0 * PI * (index % CIRCLE_SEGMENTS) / CIRCLE_SEGMENTS) }
                .toTypedArray(),
        )
    }

    /** Destination point on the sphere at the circle's radius and the given bearing. */
    private fun circlePoint(circle: GeoCircleRegion, bearing: Double): Coordinate {
        // Spherical destination formula, with the distance as an angle in radians (kilometres
        // divided by the mean earth radius). At bearing 0 it reduces to targetLatitude = latitude
        // + distance with unchanged longitude, as long as that stays below the pole.
        val latitude = circle.centerLatitude * PI / 180.0
        val longitude = circle.centerLongitude * PI / 180.0
        val distance = circle.radiusKilometers / EARTH_MEAN_RADIUS_KM
        val targetLatitude = asin(sin(latitude) * cos(distance) + cos(latitude) * sin(distance) * cos(bearing))
        val targetLongitude = longitude + atan2(
            sin(bearing) * sin(distance) * cos(latitude),
            cos(distance) - sin(latitude) * sin(targetLatitude),
        )
        return Coordinate(targetLongitude * 180.0 / PI, targetLatitude * 180.0 / PI)
    }
}
