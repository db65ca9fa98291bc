/*
 * Works out the geographic bounds of the area the viewport shows that the projection can also map.
 * It builds two JTS polygons in projected coordinates: the inherited world boundary and the
 * projection's projected boundary. It intersects them and turns each vertex of the result back
 * into longitude and latitude. A builder then collects these points into the bounds. If anything
 * fails, or the overlap is not one non-empty polygon, it returns zero bounds.
 */
package de.zalrarix.gis.internal.raster

import de.zalrarix.gis.GIS
import de.zalrarix.gis.geo.GeoBounds
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.raster.RasterBounds
import de.zalrarix.gis.raster.RasterCoordinate

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.exteriorRing
import org.locationtech.jts.geom.numPoints

internal class ViewportImpl(
        projection: Projection,
        displayBounds: RasterBounds,
        rotation: Double,
        scale: Double,
        dpi: Double,
        displayRefPoint: RasterCoordinate,
        worldRefPoint: ProjectedCoordinate
    ) : AbstractViewportImpl(projection, displayBounds, rotation, scale, dpi, displayRefPoint, worldRefPoint) {

    /**
     * Copies only x and y of each point into a new JTS Coordinate. JTS createPolygon needs a
     * closed ring of at least four points, or it throws.
     */
    private fun toCoordinateArray(coordinateList: List<Coordinate>): Array<Coordinate?> {
        val size = coordinateList.size
        val coordinates = arrayOfNulls<Coordinate>(size)
        for (i in 0 until size) {
            val coordinate = coordinateList[i]
            coordinates[i] = Coordinate(coordinate.x, coordinate.y)
        }
        return coordinates
    }

    /**
     * Does the same copy for projected coordinates, so both boundaries can become JTS polygons.
     */
    private fun toProjCoordinateArray(projectedCoordinateList: List<ProjectedCoordinate>): Array<Coordinate?> {
        val size = projectedCoordinateList.size
        val coordinates = arrayOfNulls<Coordinate>(size)
        for (i in 0 until size) {
            val projectedCoordinate = projectedCoordinateList[i]
            coordinates[i] = Coordinate(projectedCoordinate.x, projectedCoordinate.y)
        }
        return coordinates
    }

    override fun computeGeoBounds(): GeoBounds {
        try {
            val gf = GeometryFactory()
            val prjVpBnds = gf.createPolygon(toCoordinateArray(worldBoundaryInternal))
            val prjPrjBnds = gf.createPolygon(toProjCoordinateArray(projection.projectedBoundary))
            // The intersection may be empty, a MultiPolygon or a GeometryCollection. Only a single
            // non-empty Polygon is used below, so a split overlap falls through to the zero
            // bounds.
            val prjUsableBnds = prjVpBnds.intersection(prjPrjBnds)
            if (prjUsableBnds is Polygon && !prjUsableBnds.isEmpty) {
                val bh = GIS.ellipsoidFactory.createGeoBoundsBuilder(projection.ellipsoid)
                val bnds = prjUsableBnds.exteriorRing
                // The JTS ring repeats its first vertex at the end, so that point is added twice.
                // This does not change the bounds.
                for (i in 0 until bnds.numPoints) {
                    val c = bnds.getCoordinateN(i)
                    val gc = projection.toGeoCoordinate(c.x, c.y)
                    bh.addCoordinate(gc.lonDeg, gc.latDeg)
                }
                return bh.toGeoBounds()
            }
        } catch (e: Exception) {}
        // Used when there is no single usable polygon. All four bounds arguments are zero.
        return projection.ellipsoid.createGeoBounds(0.0, 0.0, 0.0, 0.0)
    }
}
