/*
 * Accumulates longitude/latitude points into a bounding box that may cross the antimeridian, then
 * reports its edges, center and a GeoBounds. Each added longitude is unwrapped relative to the one
 * before it. A JTS Envelope therefore holds a continuous range that may run past ±180, and the
 * west and east getters fold values back with normalizedLongitude. The ellipsoid is set either by
 * the constructor or by the first GeoCoordinate added, and every later coordinate must share it.
 * Most getters return NaN until a point is added; reset clears the points but keeps the ellipsoid.
 */
package de.zalrarix.gis.internal.geo

import de.zalrarix.gis.geo.Ellipsoid
import de.zalrarix.gis.geo.GeoBounds
import de.zalrarix.gis.geo.GeoBoundsBuilder
import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.util.normalizeLongitudeRelativeToPoint
import de.zalrarix.gis.util.normalizedLongitude
import kotlin.math.min
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.height
import org.locationtech.jts.geom.maxX
import org.locationtech.jts.geom.maxY
import org.locationtech.jts.geom.minX
import org.locationtech.jts.geom.minY
import org.locationtech.jts.geom.width

class GeoBoundsBuilderImpl : GeoBoundsBuilder {

    /**
     * Unwrapped bounds in degrees, with x as longitude and y as latitude; null means no point has
     * been added yet, which is exactly what isDefined checks.
     */
    private var deNormalizedBounds: Envelope? = null
    /**
     * Unwrapped longitude of the last added point, used as the anchor for unwrapping the next one;
     * it is reseeded from the first point after construction or reset.
     */
    private var prevDeNormalizedLonDeg = 0.0
    /**
     * Null until it is given by the constructor or by the first GeoCoordinate; the vararg and list
     * constructors leave it null when they receive no locations.
     */
    private var ellipsoid: Ellipsoid? = null

    constructor(ellipsoid: Ellipsoid) {
        this.ellipsoid = ellipsoid
    }

    /**
     * The ellipsoid is taken from the first location, so locations on differing ellipsoids make
     * addCoordinate throw.
     */
    constructor(vararg locations: GeoCoordinate) {
        for (location in locations) {
            addCoordinate(location)
        }
    }

    constructor(locations: List<GeoCoordinate>) {
        for (location in locations) {
            addCoordinate(location)
        }
    }

    override fun addCoordinate(location: GeoCoordinate) {
        if (ellipsoid == null) {
            ellipsoid = location.ellipsoid
        } else {
            require(ellipsoid == location.ellipsoid) { "Inconsistent ellipsoids." }
        }
        addCoordinate(location.lonDeg, location.latDeg)
    }

    /**
     * Requires an ellipsoid to be set already, so on a builder made from no locations this throws
     * until a GeoCoordinate has been added.
     */
    override fun addCoordinate(lonDeg: Double, latDeg: Double) {
        require(this.ellipsoid != null) { "Ellipsoid must be defined." }

        checkLonLatRange(lonDeg, latDeg)

        // The first point seeds the anchor with its own longitude, so it enters the envelope
        // unchanged.
        if (!isDefined) {
            deNormalizedBounds = Envelope()
            prevDeNormalizedLonDeg = lonDeg
        }

        // Each longitude is taken relative to the previous one, so the bounds may extend across the antimeridian.
        val deNormalizedLonDeg = normalizeLongitudeRelativeToPoint(lonDeg, prevDeNormalizedLonDeg)
        deNormalizedBounds!!.expandToInclude(deNormalizedLonDeg, latDeg)
        prevDeNormalizedLonDeg = deNormalizedLonDeg
    }

    /**
     * The ellipsoid is kept, so later points must still match it.
     */
    override fun reset() {
        deNormalizedBounds = null
        prevDeNormalizedLonDeg = Double.NaN
    }

    override fun isDefined(): Boolean {
        return deNormalizedBounds != null
    }

    override fun getDeNormalizedMinLongitude(): Double {
        return deNormalizedBounds!!.minX
    }

    override fun getDeNormalizedMaxLongitude(): Double {
        return deNormalizedBounds!!.maxX
    }

    override fun getRefPoint(): GeoCoordinate {
        return ellipsoid!!.createGeoCoordinate(refPointLongitude, refPointLatitude)
    }

    override fun getRefPointLongitude(): Double {
        return westBoundLongitude
    }

    override fun getRefPointLatitude(): Double {
        return southBoundLatitude
    }

    override fun getWidthDeg(): Double {
        return if (isDefined()) deNormalizedBounds!!.width else Double.NaN
    }

    override fun getHeightDeg(): Double {
        return if (isDefined()) deNormalizedBounds!!.height else Double.NaN
    }

    override fun getCenterPoint(): GeoCoordinate {
        return ellipsoid!!.createGeoCoordinate(centerPointLongitude, centerPointLatitude)
    }

    /**
     * Measured east from the west bound by half the unwrapped width; for example, bounds of
     * 175..195 give 175 + 10 = 185, which normalizedLongitude then folds back into the standard
     * range.
     */
    override fun getCenterPointLongitude(): Double {
        return if (isDefined()) normalizedLongitude(refPointLongitude + 0.5 * widthDeg) else Double.NaN
    }

    override fun getCenterPointLatitude(): Double {
        return if (isDefined()) refPointLatitude + 0.5 * heightDeg else Double.NaN
    }

    override fun getSouthBoundLatitude(): Double {
        return if (isDefined) deNormalizedBounds!!.minY else Double.NaN
    }

    override fun getNorthBoundLatitude(): Double {
        return if (isDefined) deNormalizedBounds!!.maxY else Double.NaN
    }

    /**
     * After folding, west may exceed east when the box crosses the antimeridian.
     */
    override fun getWestBoundLongitude(): Double {
        return if (isDefined) normalizedLongitude(deNormalizedBounds!!.minX) else Double.NaN
    }

    override fun getEastBoundLongitude(): Double {
        return if (isDefined) normalizedLongitude(deNormalizedBounds!!.maxX) else Double.NaN
    }

    override fun toGeoBounds(): GeoBounds {
        // The unwrapped width can exceed 360 after many points, and GeoBoundsImpl rejects widths
        // over 360. The height is capped so the north edge, refPointLatitude + h, stays at or
        // below 90.
        val w = min(widthDeg, 360.0)
        val h = min(heightDeg, 90 - refPointLatitude)
        return ellipsoid!!.createGeoBounds(refPointLongitude, refPointLatitude, w, h)
    }

    override fun containsCoordinate(location: GeoCoordinate): Boolean {
        return containsCoordinate(location.lonDeg, location.latDeg)
    }

    override fun containsCoordinate(lonDeg: Double, latDeg: Double): Boolean {
        if (isDefined) {
            checkLonLatRange(lonDeg, latDeg)

            // The query longitude is unwrapped against the envelope's west edge so it is compared
            // in the same frame as the stored bounds.
            val refPointLonDeg = deNormalizedBounds!!.minX
            var deNormLonDeg = normalizeLongitudeRelativeToPoint(lonDeg, refPointLonDeg)
            // A result still below the west edge is moved one turn east; for example, -175 against
            // a 170..190 envelope becomes 185 and falls inside.
            if (deNormLonDeg < refPointLonDeg) deNormLonDeg += 360.0

            return deNormalizedBounds!!.contains(deNormLonDeg, latDeg)
        }
        return false
    }

    /**
     * Both ends are inclusive, so ±180 and ±90 are accepted; anything beyond them throws
     * IllegalArgumentException.
     */
    private fun checkLonLatRange(lonDeg: Double, latDeg: Double) {
        require(!(lonDeg < -180 || lonDeg > 180)) { "Longitude out of bounds [-180°, +180°]: $lonDeg" }
        require(!(latDeg < -90 || latDeg > 90)) { "Latitude out of bounds [-90°, +90°]: $latDeg" }
    }
}
