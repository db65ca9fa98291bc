package de.zalrarix.gis.proj;

/**
 * The point at a fraction (0 = from, 1 = to) of a line between two projected points, running as
 * the line's GeoLineType runs in this projection.
 */
public interface ProjectedLineGenerator {
    ProjectedCoordinate pointAt(ProjectedCoordinate from, ProjectedCoordinate to, double fraction);
}
