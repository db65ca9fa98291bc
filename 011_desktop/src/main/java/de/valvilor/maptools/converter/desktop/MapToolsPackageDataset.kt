package de.valvilor.maptools.converter.desktop

/**
 * Ein Datensatz innerhalb eines MapTools-Paketes.
 */
data class MapToolsPackageDataset(
    val id: String,
    val title: String,
    val role: MapToolsDatasetRole,
    val format: MapToolsDatasetFormat,
    val defaultSelected: Boolean = true,
    val defaultActive: Boolean = true,
    val formatVersion: Int? = null,
    val crs: String? = null,
    val resolutionMeters: Double? = null,
    val noDataValue: Double? = null,
    val files: List<MapToolsPackageFile>
)
