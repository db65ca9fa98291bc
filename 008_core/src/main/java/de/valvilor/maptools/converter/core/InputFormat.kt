/*
 * Describes each accepted input format by display name and filename suffixes, and groups the
 * entries into OSM, map, POI, elevation and raster families through derived flags; filename-based
 * detection walks the entries in declaration order.
 */
package de.valvilor.maptools.converter.core

enum class InputFormat(
    val displayName: String,
    val extensions: List<String>,
) {
    OSM_PBF("OpenStreetMap PBF", listOf(".osm.pbf", ".pbf")),
    MAPSFORGE_MAP("Mapsforge-Karte", listOf(".map")),
    MAPSFORGE_POI("Mapsforge-POI-Datenbank", listOf(".poi")),
    ELEVATION_HGT("SRTM-Höhendaten", listOf(".hgt")),
    /**
     * Shares its suffixes with RASTER_IMAGE_GEOTIFF and is declared first, so suffix-based
     * detection of a name like scan.tif yields this elevation entry.
     */
    ELEVATION_GEOTIFF("DEM GeoTIFF", listOf(".geotiff", ".tiff", ".tif")),
    RASTER_IMAGE_GEOTIFF("Orthofoto GeoTIFF", listOf(".geotiff", ".tiff", ".tif")),
    ELEVATION_ASC("ESRI ASCII Grid", listOf(".asc")),
    ELEVATION_DTED("DTED-Höhendaten", listOf(".dt0", ".dt1", ".dt2")),
    ELEVATION_XYZ("XYZ/CSV-Höhenraster", listOf(".xyz", ".csv")),
    ELEVATION_LAS("LAS-Punktwolke", listOf(".las")),
    ELEVATION_LAZ("LAZ/COPC-Punktwolke", listOf(".copc.laz", ".laz")),
    OSM_XML("OpenStreetMap XML", listOf(".osm")),
    OSM_XML_GZIP("Komprimiertes OSM XML (GZip)", listOf(".osm.gz")),
    OSM_XML_BZIP2("Komprimiertes OSM XML (BZip2)", listOf(".osm.bz2"));

    /**
     * True for all four OSM encodings as well as Mapsforge maps, but not for POI databases.
     */
    val isMapData: Boolean get() = isOsmData || this == MAPSFORGE_MAP
    val isOsmData: Boolean
        get() = this == OSM_PBF || this == OSM_XML || this == OSM_XML_GZIP || this == OSM_XML_BZIP2
    val isPoiData: Boolean get() = this == MAPSFORGE_POI
    val isElevationData: Boolean get() = this in ELEVATION_FORMATS
    val isRasterImageData: Boolean get() = this == RASTER_IMAGE_GEOTIFF

    companion object {
        /**
         * Lists every ELEVATION_ entry and backs isElevationData.
         */
        private val ELEVATION_FORMATS = setOf(
            ELEVATION_HGT,
            ELEVATION_GEOTIFF,
            ELEVATION_ASC,
            ELEVATION_DTED,
            ELEVATION_XYZ,
            ELEVATION_LAS,
            ELEVATION_LAZ,
        )
    }
}
