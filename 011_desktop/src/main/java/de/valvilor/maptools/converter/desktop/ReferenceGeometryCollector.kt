/*
 * Gathers the geometry read from one reference file. It stores waypoints and line segments
 * separately and also adds every coordinate to one shared point list, which is capped at 100,000
 * entries. Both addPoint and addLine call account first, so a batch that is rejected throws before
 * either list changes. toOverlay then takes the bounding box from the shared points and copies all
 * three lists into a ReferenceSelectionOverlay.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoCoordinate
import java.nio.file.Path

class ReferenceGeometryCollector {
    private val mutableSegments = mutableListOf<ReferenceSegment>()
    private val mutableWaypoints = mutableListOf<GeoCoordinate>()
    private val mutablePoints = mutableListOf<GeoCoordinate>()

    fun addPoint(point: GeoCoordinate) {
        account(listOf(point))
        mutableWaypoints += point
    }

    fun addLine(points: List<GeoCoordinate>, kind: ReferenceSegmentKind) {
        // Areas need at least four points and tracks or routes need two. A shorter list throws
        // IllegalArgumentException, and nothing is recorded.
        val minimum = if (kind == ReferenceSegmentKind.AREA) 4 else 2
        require(points.size >= minimum) { "Eine Referenzgeometrie enthält zu wenige Punkte." }
        account(points)
        mutableSegments += ReferenceSegment(points, kind)
    }

    fun toOverlay(path: Path, format: ReferenceFileFormat): ReferenceSelectionOverlay {
        require(mutablePoints.isNotEmpty()) { "Die Referenzdatei enthält keine unterstützten Geometrien." }
        val west = mutablePoints.minOf { it.longitude }
        val east = mutablePoints.maxOf { it.longitude }
        val south = mutablePoints.minOf { it.latitude }
        val north = mutablePoints.maxOf { it.latitude }
        // The span is taken from the plain minimum and maximum. For example, points at longitude
        // -179 and 179 give a span of 358, so they are rejected rather than wrapped.
        require(east - west <= 180.0) { "Referenzgeometrien über den 180. Längengrad werden nicht unterstützt." }
        // Degenerate extents are widened slightly so the bounds never collapse to zero size.
        val longitude = if (west < east) west to east else (west - 1e-5).coerceAtLeast(-180.0) to
            (east + 1e-5).coerceAtMost(180.0)
        // For example, a single waypoint at latitude 90 gives a south edge of 89.99999 and a north
        // edge that stays clamped at 90.
        val latitude = if (south < north) south to north else (south - 1e-5).coerceAtLeast(-90.0) to
            (north + 1e-5).coerceAtMost(90.0)
        return ReferenceSelectionOverlay(
            file = path,
            format = format,
            segments = mutableSegments.toList(),
            waypoints = mutableWaypoints.toList(),
            points = mutablePoints.toList(),
            bounds = GeoBounds(longitude.first, latitude.first, longitude.second, latitude.second),
        )
    }

    private fun account(points: List<GeoCoordinate>) {
        // The whole incoming batch is counted at once. A line that would pass the cap is rejected
        // in full, even if some of its points would still fit.
        require(mutablePoints.size + points.size <= MAX_POINTS) { "Die Referenzdatei enthält mehr als 100.000 Punkte." }
        mutablePoints += points
    }

    private companion object {
        const val MAX_POINTS = 100_000
    }
}
