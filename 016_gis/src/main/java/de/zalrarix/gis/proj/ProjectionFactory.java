package de.zalrarix.gis.proj;

import java.util.Collection;

public interface ProjectionFactory {
    Collection<String> getSupportedProjections();

    /**
     * Throws IllegalArgumentException for a name not supported.
     */
    Projection createProjection(String name);
}
