package de.zalrarix.gis.proj;

import de.zalrarix.gis.geo.Ellipsoid;
import de.zalrarix.gis.geo.GeoCoordinate;
import de.zalrarix.gis.geo.GeoLineType;

import java.util.List;

/**
 * Maps geographic coordinates of an ellipsoid onto a plane and back.
 */
public interface Projection {
    Ellipsoid getEllipsoid();

    /**
     * The closed outline (first point repeated last) of the projection's valid area.
     */
    List<ProjectedCoordinate> getProjectedBoundary();

    ProjectedCoordinate createProjectedCoordinate(double x, double y);

    ProjectedCoordinate toProjectedCoordinate(GeoCoordinate location);

    GeoCoordinate toGeoCoordinate(double x, double y);

    /**
     * The length in projected units that a distance in meters has at the location.
     */
    double toProjectedDistance(GeoCoordinate location, double meters);

    ProjectedLineGenerator getProjectedLineGenerator(GeoLineType geoLineType);
}
