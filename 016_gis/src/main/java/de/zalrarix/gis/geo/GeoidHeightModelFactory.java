package de.zalrarix.gis.geo;

import java.util.Collection;

public interface GeoidHeightModelFactory {
    Collection<String> getSupportedGeoidHeightModels();

    GeoidHeightModel getDefaultGeoidHeightModel();

    /**
     * The model for the reference name; data, where given, is the model's grid.
     */
    GeoidHeightModel getGeoidHeightModel(String reference, byte[] data);
}
