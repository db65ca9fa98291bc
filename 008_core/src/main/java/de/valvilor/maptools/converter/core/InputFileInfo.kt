package de.valvilor.maptools.converter.core

/**
 * Only path, name, size and format are required; metadata fields stay null until a reader fills
 * them. bounds takes the first non-null value in the order PBF, Mapsforge map, Mapsforge POI,
 * elevation, raster image, and never comes from geoTiffRoleSelection.
 */
data class InputFileInfo(

    /** Vollständiger Dateipfad der ausgewählten Datei. */
    val path: String,

    /** Originaler Dateiname, der zur Formaterkennung verwendet wird. */
    val name: String,

    /** Gemeldete Dateigröße in Bytes. */
    val sizeBytes: Long,

    /** Erkanntes Eingabeformat. */
    val format: InputFormat,

    /**
     * Tatsächlicher Pfad, der für die Verarbeitung verwendet wird.
     * Standardmäßig identisch mit [path].
     */
    val processingPath: String = path,

    /** Optionale PBF-Headerdaten, sofern die Datei als OSM PBF gelesen wurde. */
    val pbfMetadata: PbfHeaderMetadata? = null,

    /** Kompakte Header-/Mapsforge-Daten für eine ausgewählte Karten- oder POI-Datei. */
    val mapsforgeMetadata: MapsforgeMapMetadata? = null,
    val mapsforgePoiMetadata: MapsforgePoiMetadata? = null,

    /** Leserfundene Metadaten für DEM-Dateien. */
    val elevationMetadata: ElevationMetadata? = null,

    /** Leserfundene Metadaten für eine GeoTIFF-Orthofotoquelle. */
    val rasterImageMetadata: RasterImageMetadata? = null,

    /** Rasterrollenzuweisungen für mehrbandige GeoTIFF-Dateien. */
    val geoTiffRoleSelection: GeoTiffRoleSelection? = null,
) {
    /** Erste verfügbare geografische Grenze aus den vorhandenen Metadaten, sonst null. */
    val bounds: GeoBounds?
        get() = pbfMetadata?.bounds
            ?: mapsforgeMetadata?.bounds
            ?: mapsforgePoiMetadata?.bounds
            ?: elevationMetadata?.bounds
            ?: rasterImageMetadata?.bounds
}
