package de.valvilor.maptools.converter.desktop

import java.nio.file.Path
import java.util.Locale

object ReferenceSelectionImporter {
    /**
     * The extension is lowercased, so "Route.GPX" goes to the GPX importer. "json" shares the
     * GeoJSON importer and "kmz" shares the KML importer. Only ASMAPS files use the temporary
     * root, which falls back to the session directory when none is given. A missing or unknown
     * extension throws IllegalArgumentException.
     */
    fun read(path: Path, temporaryRoot: Path? = null): ReferenceSelectionOverlay {
        val extension = path.fileName.toString().substringAfterLast('.', "").lowercase(Locale.ROOT)
        return when (extension) {
            "asmaps" -> AsmapsSelectionImporter.read(path, temporaryRoot ?: PlatformDirectories.sessionTemporaryDirectory())
            "geojson" -> GeoJsonSelectionImporter.read(path)
            "gpx" -> GpxSelectionImporter.read(path)
            "kml" -> KmlSelectionImporter.read(path)
            "kmz" -> KmlSelectionImporter.read(path)
            "gpkg" -> GeoPackageSelectionImporter.read(path)
            "json" -> GeoJsonSelectionImporter.read(path)
            else -> throw IllegalArgumentException("Unterstützte Referenzdateien: GPX, ASMAPS, GeoJSON, KML, KMZ und GeoPackage.")
        }
    }
}
