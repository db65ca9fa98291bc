package de.zalrarix.gis.proj;

public interface ProjectionFactory {
    /**
     * Throws IllegalArgumentException for a name not supported.
     */
    Projection createProjection(String name);
}
