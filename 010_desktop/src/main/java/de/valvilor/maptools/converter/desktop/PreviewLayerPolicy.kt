/*
 * Decides from layer switches and zoom which preview features and labels are drawn, how important
 * a label must be to show, and which hint key describes the current zoom. Each visibility check
 * tests the user's layer switch first and then a zoom threshold. The thresholds 1.8, 3.5 and 7
 * recur in features, labels, importance and hints, so changing one usually means changing all of
 * them.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.preview.PreviewFeatureClass
import de.valvilor.maptools.converter.core.preview.PreviewLabel
import de.valvilor.maptools.converter.core.preview.PreviewLabelClass

internal object PreviewLayerPolicy {
    fun isFeatureVisible(
        featureClass: PreviewFeatureClass,
        layers: PreviewLayerVisibility,
        zoom: Float,
        interactive: Boolean,
    ): Boolean {
        // MINOR_ROAD is tied to the regionalRoads switch. The water and landscape switches each
        // cover two feature classes.
        val layerVisible = when (featureClass) {
            PreviewFeatureClass.MAJOR_ROAD -> layers.majorRoads
            PreviewFeatureClass.MINOR_ROAD -> layers.regionalRoads
            PreviewFeatureClass.LOCAL_ROAD -> layers.localRoads
            PreviewFeatureClass.PATH -> layers.paths
            PreviewFeatureClass.RAILWAY -> layers.railways
            PreviewFeatureClass.WATERWAY, PreviewFeatureClass.WATER_AREA -> layers.water
            PreviewFeatureClass.LAND, PreviewFeatureClass.URBAN_AREA -> layers.landscape
            PreviewFeatureClass.BUILDING -> layers.buildings
            PreviewFeatureClass.POI -> layers.poi
        }
        if (!layerVisible) return false
        return when (featureClass) {
            PreviewFeatureClass.MINOR_ROAD -> zoom >= 1.8f
            PreviewFeatureClass.LOCAL_ROAD -> zoom >= 3.5f
            PreviewFeatureClass.PATH -> zoom >= 7f
            PreviewFeatureClass.RAILWAY -> zoom >= 1.8f
            // Buildings and POIs are never drawn while interactive is true. For example, a
            // building at zoom 12 shows only when interactive is false.
            PreviewFeatureClass.BUILDING -> !interactive && zoom >= 10f
            PreviewFeatureClass.POI -> !interactive && zoom >= 8f
            else -> true
        }
    }

    fun isLabelVisible(label: PreviewLabel, layers: PreviewLayerVisibility, zoom: Float): Boolean =
        when (label.labelClass) {
            PreviewLabelClass.CITY, PreviewLabelClass.TOWN -> layers.places
            PreviewLabelClass.VILLAGE -> layers.places && zoom >= 1.8f
            // Road labels pick their tier by importance. Importance 40 needs regionalRoads and
            // zoom of at least 1.8, and anything below 25 falls to paths.
            PreviewLabelClass.ROAD -> when {
                label.importance >= 50 -> layers.majorRoads
                label.importance >= 35 -> layers.regionalRoads && zoom >= 1.8f
                label.importance >= 25 -> layers.localRoads && zoom >= 3.5f
                else -> layers.paths && zoom >= 7f
            }
            PreviewLabelClass.POI -> layers.poi && zoom >= 8f
            PreviewLabelClass.WATER -> layers.water
            PreviewLabelClass.AREA -> layers.landscape
        }

    /**
     * The bar drops as zoom rises: zoom 5 gives 48, and zoom 12 or more gives 18.
     */
    fun minimumLabelImportance(zoom: Float): Int = when {
        zoom < 1.8f -> 85
        zoom < 3.5f -> 68
        zoom < 7f -> 48
        zoom < 12f -> 34
        else -> 18
    }

    /**
     * Returns a localization key, not display text. Each bound is exclusive, so zoom 10 gives
     * preview.details.
     */
    fun detailHintKey(zoom: Float): String = when {
        zoom < 1.8f -> "preview.overview"
        zoom < 3.5f -> "preview.regions"
        zoom < 7f -> "preview.places"
        zoom < 10f -> "preview.nearby"
        zoom < 20f -> "preview.details"
        else -> "preview.fine_details"
    }
}
