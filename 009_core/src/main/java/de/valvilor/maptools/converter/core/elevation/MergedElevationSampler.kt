package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoCircleRegion
import de.valvilor.maptools.converter.core.GeoPolygonRegion
import de.valvilor.maptools.converter.core.GeoRectangleRegion
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.longitudeIntervalsAt
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Sampler, der Höhen nur innerhalb der ausgewählten Regionen liefert und pro Punkt die erste
 * passende Quelle verwendet, ohne mehrere Geländemodelle für dasselbe Pixel zu mitteln.
 */
internal class MergedElevationSampler(
    private val sources: List<ElevationSource>,
    private val areas: List<GeoSelectionRegion>,
) {
    private val sourceIndex = GeographicBucketIndex(sources) { it.bounds }
    private val areaIndex = GeographicBucketIndex(areas) { it.bounds }

    fun sample(longitude: Double, latitude: Double): Double? {
        val insideSelection = areaIndex.candidates(longitude, latitude).any {
            // The cheap bounding-box test runs first, so the exact shape test only runs for points
            // inside a region's box.
            it.bounds.contains(longitude, latitude) && it.contains(latitude, longitude)
        }
        if (!insideSelection) return null
        return sampleSelected(longitude, latitude)
    }

    /** Liefert die Höhe der ersten passenden Quelle, ohne die Auswahl erneut zu prüfen. */
    fun sampleSelected(longitude: Double, latitude: Double): Double? {
        // The first source that returns a value wins. A source covering the point but returning
        // null lets later sources fill the gap.
        for (source in sourceIndex.candidates(longitude, latitude)) {
            if (!source.bounds.contains(longitude, latitude)) continue
            val value = source.sample(longitude, latitude)
            if (value != null) return value
        }
        return null
    }

    /**
     * Nach Start sortierte und zusammengeführte Längengrad-Intervalle einer Ausgabezeile innerhalb
     * der Auswahlformen.
     */
    fun selectedLongitudeIntervals(latitude: Double): List<ClosedFloatingPointRange<Double>> {
        val intervals = areas.mapNotNull { region ->
            when (region) {
                is GeoRectangleRegion -> {
                    val bounds = region.bounds
                    if (latitude in bounds.south..bounds.north) bounds.west..bounds.east
                    else null
                }
                is GeoCircleRegion -> longitudeIntervalAt(region, latitude)
                is GeoPolygonRegion -> null
            }
        }.plus(areas.filterIsInstance<GeoPolygonRegion>().flatMap { it.longitudeIntervalsAt(latitude) }).sortedBy { it.start }
        // Zero or one interval needs no merging.
        if (intervals.size < 2) return intervals
        val merged = mutableListOf<ClosedFloatingPointRange<Double>>()
        var start = intervals.first().start
        var end = intervals.first().endInclusive
        intervals.drop(1).forEach { interval ->
            if (interval.start > end) {
                merged += start..end
                start = interval.start
                end = interval.endInclusive
            } else end = max(end, interval.endInclusive)
        }
        merged += start..end
        return merged
    }

    /** Längengrad-Spanne des Kreises (Großkreisabstand auf der Kugel) auf der gegebenen Breite. */
    private fun longitudeIntervalAt(circle: GeoCircleRegion, latitude: Double): ClosedFloatingPointRange<Double>? {
        val bounds = circle.bounds
        if (latitude !in bounds.south..bounds.north) return null
        val lat0 = circle.centerLatitude * PI / 180.0
        val lat = latitude * PI / 180.0
        // Angular radius in radians on a sphere of 6371.0088 km, so that distance maps to 1 rad.
        val d = circle.radiusKilometers / 6371.0088
        val denominator = cos(lat0) * cos(lat)
        // At a pole, or with the centre on a pole, the span cannot be solved; the whole bounding
        // box is used.
        if (kotlin.math.abs(denominator) < 1.0e-12) return bounds.west..bounds.east
        // Spherical law of cosines solved for cos of the longitude offset.
        val ratio = (cos(d) - sin(lat0) * sin(lat)) / denominator
        // Above 1 the circle does not reach this latitude. Below -1 the clamp gives 180°, so
        // bounds clipping decides.
        if (ratio > 1.0) return null
        val deltaDegrees = acos(ratio.coerceIn(-1.0, 1.0)) * 180.0 / PI
        val west = max(bounds.west, circle.centerLongitude - deltaDegrees)
        val east = min(bounds.east, circle.centerLongitude + deltaDegrees)
        return west..east
    }
}
