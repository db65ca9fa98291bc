package de.valvilor.maptools.converter.desktop

/** Maschinenlesbare Rolle eines MapTools-Datensatzes. */
enum class MapToolsDatasetRole(val wireValue: String) {
    MAP("map"),
    POI("poi"),
    ELEVATION("elevation"),
    RASTER_OVERLAY("raster-overlay");

    /**
     * No case or whitespace normalisation: "Map" and " map" are rejected. Two entries sharing a
     * wire value would both fail to parse.
     */
    companion object {
        /** Parst ausschließlich den Wire-Wert; unbekannte Werte sind ein Fehler. */
        fun fromWireValue(value: String): MapToolsDatasetRole =
            entries.singleOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException(
                    "Unzulässige MapTools-Datensatzrolle: '$value'."
                )
    }
}
