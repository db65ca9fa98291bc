/*
 * Represents an immutable longitude/latitude box given by its south-west corner, a width eastward
 * and a height northward; the box may wrap across the antimeridian. On construction the box is
 * split into two JTS envelopes, which intersects compares pairwise: one runs up to +180, and the
 * other starts at -180 and holds any wrapped part. Point containment instead works on longitude
 * offsets from the reference point, tried with three 360-degree shifts. Encloses builds on that by
 * testing the corners plus the span.
 */
package de.zalrarix.gis.internal.geo

import de.zalrarix.gis.geo.Ellipsoid
import de.zalrarix.gis.geo.GeoBounds
import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.util.normalizedLongitude
import kotlin.jvm.Transient
import org.locationtech.jts.geom.Envelope

class GeoBoundsImpl(private val refPoint: GeoCoordinate, private val widthDeg: Double, private val heightDeg: Double) : GeoBounds {

    /**
     * Part of the box from the west bound eastward; it ends at 180 when the box wraps.
     */
    @Transient
    private var pe: Envelope

    /**
     * Wrapped part starting at -180; when the box does not wrap it is a null Envelope, so it
     * intersects nothing.
     */
    @Transient
    private var se: Envelope

    init {
        require(0 <= widthDeg && widthDeg <= 360) { "Width out of range [0° 360°]: $widthDeg" }

        val eastBoundLonDeg = refPoint.lonDeg + widthDeg
        val northBoundLatDeg = refPoint.latDeg + heightDeg

        // For example, west 170 with width 30 gives an east bound of 200, which exceeds 180, so pe
        // spans 170..180 and se spans -180..-160.
        if (eastBoundLonDeg > 180) {
            pe = Envelope(refPoint.lonDeg, 180.0, refPoint.latDeg, northBoundLatDeg)
            se = Envelope(-180.0, eastBoundLonDeg - 360, refPoint.latDeg, northBoundLatDeg)
        } else {
            pe = Envelope(refPoint.lonDeg, eastBoundLonDeg, refPoint.latDeg, northBoundLatDeg)
            se = Envelope()
        }
    }

    override fun getRefPoint(): GeoCoordinate {
        return refPoint
    }

    override fun getWidthDeg(): Double {
        return widthDeg
    }

    override fun getHeightDeg(): Double {
        return heightDeg
    }

    override fun getEllipsoid(): Ellipsoid {
        return refPoint.ellipsoid
    }

    /**
     * Normalized, so a wrapping box reports an east bound smaller than its west bound.
     */
    override fun getEastBoundLongitude(): Double {
        return normalizedLongitude(refPoint.lonDeg + widthDeg)
    }

    override fun getNorthBoundLatitude(): Double {
        return refPoint.latDeg + heightDeg
    }

    override fun getWestBoundLongitude(): Double {
        return refPoint.lonDeg
    }

    override fun getSouthBoundLatitude(): Double {
        return refPoint.latDeg
    }

    override fun contains(coordinate: GeoCoordinate): Boolean {
        return contains(coordinate.lonDeg, coordinate.latDeg)
    }

    override fun contains(lonDeg: Double, latDeg: Double): Boolean {
        require(-90 <= latDeg && latDeg <= 90) { "Latitude out of range [-90° +90°]" }

        // NOTA BENE: The algorithm below assumes that:
        // lonDeg = [-180,+180], latDeg = [-90,+90], widthDeg = [0,360], heightDeg = [0,180].

        val refLon = refPoint.lonDeg
        val refLat = refPoint.latDeg

        // The offset from the reference point is tried as is and shifted by one turn either way,
        // so a point across the antimeridian is still found; for example, ref 170, width 30 and
        // lon -175 give -345, and -345 + 360 = 15 lies within 0..30.
        val normLon = normalizedLongitude(lonDeg)
        val deltaLon = normLon - refLon
        val deltaLat = latDeg - refLat

        if (0 <= deltaLat && deltaLat <= heightDeg) {
            if (0 <= deltaLon && deltaLon <= widthDeg) return true
            if (0 <= (deltaLon + 360) && (deltaLon + 360) <= widthDeg) return true
            if (0 <= (deltaLon - 360) && (deltaLon - 360) <= widthDeg) return true
        }
        return false
    }

    override fun toString(): String {
        return "GeoBoundsImpl [refPoint=" + refPoint + ", widthDeg=" + widthDeg + ", heightDeg=" + heightDeg + "]"
    }

    /**
     * The four corners are tested, and the longitude span must fit inside this box.
     */
    override fun encloses(geoBounds: GeoBounds): Boolean {
        // Eastward distance from this box's west edge to the other box's west edge, moved into [0,
        // 360). For example, this west 170 width 30 and other west -175 width 10 give 15, and 15 +
        // 10 = 25 fits in 30. The small tolerance absorbs floating-point error, and a full 360
        // width fits anything.
        var offset = (normalizedLongitude(geoBounds.westBoundLongitude) - refPoint.lonDeg) % 360
        if (offset < 0) offset += 360
        return contains(geoBounds.westBoundLongitude, geoBounds.southBoundLatitude) &&
               contains(geoBounds.westBoundLongitude, geoBounds.northBoundLatitude) &&
               contains(geoBounds.eastBoundLongitude, geoBounds.northBoundLatitude) &&
               contains(geoBounds.eastBoundLongitude, geoBounds.southBoundLatitude) &&
               (widthDeg >= 360 || offset + geoBounds.widthDeg <= widthDeg + 1e-9)
    }

    /**
     * Only works against another GeoBoundsImpl; any other GeoBounds implementation fails the cast
     * with ClassCastException. Testing all four piece pairs covers the cases where either box, or
     * both, wrap.
     */
    override fun intersects(geoBounds: GeoBounds): Boolean {
        val other = geoBounds as GeoBoundsImpl
        return (pe.intersects(other.pe) || se.intersects(other.pe) || pe.intersects(other.se) || se.intersects(other.se))
    }

    /**
     * Compares the exact stored doubles, so boxes that cover the same area with a different
     * reference point or rounding are unequal; hashCode uses the same three fields to stay
     * consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as GeoBoundsImpl

        if (refPoint != other.refPoint) return false
        if (widthDeg != other.widthDeg) return false
        return heightDeg == other.heightDeg
    }

    override fun hashCode(): Int {
        var result = refPoint.hashCode()
        result = 31 * result + widthDeg.hashCode()
        result = 31 * result + heightDeg.hashCode()
        return result
    }
}
