/*
 * Treats land, urban area, water area and building features as areas, and every other preview
 * feature class as a line.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.preview.PreviewFeatureClass

internal fun PreviewFeatureClass.isAreaFeature(): Boolean =
    when (this) {
        PreviewFeatureClass.LAND,
        PreviewFeatureClass.URBAN_AREA,
        PreviewFeatureClass.WATER_AREA,
        PreviewFeatureClass.BUILDING,
        -> true
        else -> false
    }
