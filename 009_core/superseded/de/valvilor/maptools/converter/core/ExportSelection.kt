/*
 * Chooses which outputs to produce and their format versions; by default map and POI output are
 * on, filtered PBF and elevation off.
 */
package de.valvilor.maptools.converter.core

/**
 * Auswahl der tatsächlichen Programmausgaben.
 */
data class ExportSelection(
    val mapsforgeMap: Boolean = true,
    val mapsforgePoi: Boolean = true,
    val filteredPbf: Boolean = false,
    val elevationData: Boolean = false,
    val elevationOutputFormat: ElevationOutputFormat = ElevationOutputFormat.GEOTIFF,
    val poiSchemaVersion: PoiSchemaVersion = PoiSchemaVersion.V4,
    val mapFormatVersion: MapFormatVersion = MapFormatVersion.V5,
) {
    /**
     * Only the four output flags count here; the format fields never affect it.
     */
    val hasOutput: Boolean
        get() = mapsforgeMap || mapsforgePoi || filteredPbf || elevationData
}
