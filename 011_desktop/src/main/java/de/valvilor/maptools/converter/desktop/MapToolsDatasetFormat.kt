package de.valvilor.maptools.converter.desktop

/**
 * Maschinenlesbares Datensatzformat eines MapTools-Paketes.
 */
enum class MapToolsDatasetFormat(val wireValue: String) {
    /**
     * Wire values are the only strings accepted; renaming one makes the old string throw, and a
     * duplicate value would leave both entries unparseable.
     */
    MAPSFORGE_MAP("mapsforge-map"),
    MAPSFORGE_POI("mapsforge-poi"),
    GEOTIFF_DEM("geotiff-dem"),
    HGT("hgt"),
    DTED("dted"),
    ESRI_ASCII_GRID("esri-ascii-grid"),
    GEOTIFF_RASTER("geotiff-raster");

    companion object {
        /**
         * Parst ausschließlich den Wire-Wert.
         *
         * Unbekannte Werte sind ein harter Fehler, kein impliziter Fallback
         * auf ein kompatibles Format.
         */
        fun fromWireValue(value: String): MapToolsDatasetFormat =
            entries.singleOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException(
                    "Unzulässiges MapTools-Datensatzformat: '$value'."
                )
    }
}
