package de.valvilor.maptools.converter.desktop

/**
 * Konvertereingabe eines Paketdatensatzes mit ihren [MapToolsPackageInputFile]-Dateien.
 */
data class MapToolsPackageDatasetInput(
    val id: String,
    val title: String,
    val role: MapToolsDatasetRole,
    val format: MapToolsDatasetFormat,
    val formatVersion: Int? = null,
    val crs: String? = null,
    val resolutionMeters: Double? = null,
    val noDataValue: Double? = null,
    val files: List<MapToolsPackageInputFile>
)
