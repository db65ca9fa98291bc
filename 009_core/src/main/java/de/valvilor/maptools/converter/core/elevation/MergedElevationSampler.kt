package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.longitudeIntervalsAt
import kotlin.math.max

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
        val intervals = areas.flatMap { it.longitudeIntervalsAt(latitude) }.sortedBy { it.start }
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
}
