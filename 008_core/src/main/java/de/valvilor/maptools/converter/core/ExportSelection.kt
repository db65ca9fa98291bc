/*
 * Selects which outputs an export produces and their formats; the derived properties look only at
 * the output flags.
 */
package de.valvilor.maptools.converter.core

data class ExportSelection(
    val mapsforgeMap: Boolean = true,
    val mapsforgePoi: Boolean = true,
    val filteredPbf: Boolean = false,
    val elevationData: Boolean = false,
    val rasterImage: Boolean = false,
    val elevationOutputFormat: ElevationOutputFormat = ElevationOutputFormat.GEOTIFF,
    val poiSchemaVersion: PoiSchemaVersion = PoiSchemaVersion.V4,
    val mapFormatVersion: MapFormatVersion = MapFormatVersion.V5,
    val mapToolsPackage: Boolean = false,
) {
    /**
     * Format, schema and version fields never count here, so with every output flag false this is
     * false whatever those fields hold.
     */
    val hasOutput: Boolean
        get() = mapsforgeMap ||
            mapsforgePoi ||
            filteredPbf ||
            elevationData ||
            rasterImage
    /**
     * Only map, POI and elevation exports are counted, so a map plus a filtered PBF and a raster
     * image yields 1.
     */
    val mapToolsCompatibleOutputCount: Int
        get() = listOf(
            mapsforgeMap,
            mapsforgePoi,
            elevationData,
        ).count { it }
    val hasMapToolsCompatibleOutput: Boolean
        get() = mapToolsCompatibleOutputCount > 0
}
