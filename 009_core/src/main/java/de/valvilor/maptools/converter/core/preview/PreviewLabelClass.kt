/*
 * PreviewFeatureClassifier's label functions return every category here except POI.
 */
package de.valvilor.maptools.converter.core.preview

public enum class PreviewLabelClass {
    CITY,
    TOWN,
    VILLAGE,
    ROAD,
    POI,
    WATER,
    AREA,
}
