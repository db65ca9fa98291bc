/*
 * Holds one point on a given ellipsoid, storing its longitude and latitude in a JTS Coordinate
 * after normalizing them at construction. The point is exposed both as lon/lat and as x/y.
 * Equality and hashing combine the ellipsoid with that coordinate.
 */
package de.zalrarix.gis.internal.geo

import de.zalrarix.gis.geo.Ellipsoid
import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.util.normalizedLatitude
import de.zalrarix.gis.util.normalizedLongitude
import org.locationtech.jts.geom.Coordinate

class GeoCoordinateImpl(private val ellipsoid: Ellipsoid, lonDeg: Double, latDeg: Double) : GeoCoordinate {

    /**
     * Normalized once here, so every getter and equals see the normalized values rather than the
     * raw arguments; x holds longitude and y latitude.
     */
    val coordinate: Coordinate = Coordinate(normalizedLongitude(lonDeg), normalizedLatitude(latDeg))

    override fun getEllipsoid(): Ellipsoid {
        return ellipsoid
    }

    override fun getLonDeg(): Double {
        return coordinate.x
    }

    override fun getLatDeg(): Double {
        return coordinate.y
    }

    override fun getX(): Double {
        return coordinate.x
    }

    override fun getY(): Double {
        return coordinate.y
    }

    override fun toString(): String {
        return "GeoCoordinate [lonDeg=" + x + ", latDeg=" + y + "]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as GeoCoordinateImpl

        // JTS Coordinate equality compares x and y only, so two points whose normalized values
        // match are equal even if they were built from different raw inputs.
        if (ellipsoid != other.ellipsoid) return false
        return coordinate == other.coordinate
    }

    override fun hashCode(): Int {
        var result = ellipsoid.hashCode()
        result = 31 * result + coordinate.hashCode()
        return result
    }
}
