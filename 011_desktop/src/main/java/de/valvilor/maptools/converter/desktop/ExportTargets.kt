/*
 * Derives every output path of an export from one user-chosen path and the format selection, and
 * suggests that base name in the first place. `suggestedBaseName` builds a name from the source
 * and the selected formats, and `fromSelectedBase` strips known extensions and the package marker
 * from a chosen file before deriving sibling paths in the same directory. When packaging is
 * active, outputs use upper-case `_MAP`, `_POI` or `_ELEVATION` style names next to the zip.
 * `sourceConflicts` checks the resulting outputs against the input files.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.ElevationOutputFormat
import de.valvilor.maptools.converter.core.ExportSelection
import java.nio.file.Path

data class ExportTargets(
    val mapsforgeMap: Path?,
    val mapsforgePoi: Path?,
    val filteredPbf: Path?,
    val elevationData: Path?,
    val rasterImage: Path?,
    val mapToolsPackage: Path?,
    val packageTitle: String?,
) {
    /**
     * Holds the non-null output paths in declaration order. `packageTitle` is not a path and is
     * left out.
     */
    val all = listOfNotNull(
        mapsforgeMap, mapsforgePoi, filteredPbf, elevationData, rasterImage, mapToolsPackage,
    )

    /**
     * Both sides are made absolute and normalized, so a relative path and `./`-prefixed path to
     * the same file match. Symbolic links are not resolved.
     */
    fun sourceConflicts(sources: Iterable<Path>): List<Path> {
        val normalizedSources = sources.mapTo(hashSetOf()) { it.toAbsolutePath().normalize() }
        return all.filter { output -> output.toAbsolutePath().normalize() in normalizedSources }
    }

    companion object {
        private const val PACKAGE_SUFFIX = "_MAP"
        /**
         * The first matching entry wins, so compound suffixes must precede their tails. With this
         * order, "berlin.osm.pbf" yields "berlin", not "berlin.osm".
         */
        private val KNOWN_SUFFIXES = listOf(
            ".osm.pbf", ".osm.bz2", ".osm.gz",
            ".copc.laz", ".geotiff",
            ".pbf", ".map", ".poi",
            ".tiff", ".tif", ".asc", ".hgt", ".dt0", ".dt1", ".dt2",
            ".osm",
            ".xyz", ".csv",
            ".las", ".laz",
            ".zip",
        )

        fun suggestedBaseName(sourceBaseName: String, fullFile: Boolean, selection: ExportSelection): String {
            require(sourceBaseName.isNotBlank()) { "Der Quelldateiname ist ungültig." }
            // For example, "berlin" as a full file with only a raster image gives
            // "berlin-konvertiert-orthophoto-geotiff". An SRTM_HGT elevation part becomes
            // "dem-srtm-hgt".
            return listOfNotNull(
                sourceBaseName,
                if (fullFile) "konvertiert" else "ausschnitt",
                "mapv${selection.mapFormatVersion.metadataVersion}".takeIf { selection.mapsforgeMap },
                "poiv${selection.poiSchemaVersion.metadataVersion}".takeIf { selection.mapsforgePoi },
                "dem-${selection.elevationOutputFormat.name.lowercase().replace('_', '-')}"
                    .takeIf { selection.elevationData },
                "orthophoto-geotiff".takeIf { selection.rasterImage },
            ).joinToString("-").let { baseName ->
                if (selection.mapToolsPackage && selection.hasMapToolsCompatibleOutput) "$baseName${PACKAGE_SUFFIX}.zip" else baseName
            }
        }

        fun fromSelectedBase(selectedPath: Path, selection: ExportSelection): ExportTargets {
            require(selection.hasOutput) { "Mindestens ein Ausgabeformat muss gewählt sein." }
            val cleanPath = selectedPath.toAbsolutePath().normalize()
            val fileName = cleanPath.fileName.toString()
            // Matching ignores case, so "Berlin.MAP" loses its ".MAP". Names with no known suffix
            // are kept whole.
            val knownSuffix = KNOWN_SUFFIXES.firstOrNull { fileName.endsWith(it, ignoreCase = true) }
            val selectedBaseName = knownSuffix?.let { fileName.dropLast(it.length) } ?: fileName
            val packaged = selection.mapToolsPackage && selection.hasMapToolsCompatibleOutput
            // This undoes the "_MAP.zip" that `suggestedBaseName` appends, so "berlin_MAP.zip"
            // yields the base "berlin" instead of "berlin_MAP".
            val baseName = if (packaged && selectedBaseName.endsWith(PACKAGE_SUFFIX, ignoreCase = true)) {
                selectedBaseName.dropLast(PACKAGE_SUFFIX.length)
            } else {
                selectedBaseName
            }
            // A chosen name such as ".map" leaves an empty base and is rejected here.
            require(baseName.isNotBlank()) { "Der Ausgabename ist ungültig." }
            val base = cleanPath.resolveSibling(baseName)
            // With base "/out/berlin", "MAP.zip" gives "/out/berlin_MAP.zip", and "POI.poi" gives
            // "/out/berlin_POI.poi".
            fun packagedName(suffix: String) = base.resolveSibling("${base.fileName}_$suffix")
            // The filtered PBF keeps the plain "-less" ".osm.pbf" name even when packaged.
            return ExportTargets(
                mapsforgeMap = if (selection.mapsforgeMap) if (packaged) packagedName("MAP.map") else base.resolveSibling("${base.fileName}.map") else null,
                mapsforgePoi = if (selection.mapsforgePoi) if (packaged) packagedName("POI.poi") else base.resolveSibling("${base.fileName}.poi") else null,
                filteredPbf = if (selection.filteredPbf) base.resolveSibling("${base.fileName}.osm.pbf") else null,
                elevationData = if (selection.elevationData) when (selection.elevationOutputFormat) {
                    // HGT and DTED targets carry no extension: "berlin-hgt" unpackaged or
                    // "berlin_ELEVATION" packaged. Other formats append the format's own
                    // extension.
                    ElevationOutputFormat.SRTM_HGT -> if (packaged) packagedName("ELEVATION") else base.resolveSibling("${base.fileName}-hgt")
                    ElevationOutputFormat.DTED -> if (packaged) packagedName("ELEVATION") else base.resolveSibling("${base.fileName}-dted")
                    else -> base.resolveSibling(
                        if (packaged) "${base.fileName}_ELEVATION${selection.elevationOutputFormat.extension}"
                        else "${base.fileName}${selection.elevationOutputFormat.extension}",
                    )
                } else null,
                rasterImage = if (selection.rasterImage) base.resolveSibling(
                    if (packaged) "${base.fileName}_ORTHOPHOTO.tif" else "${base.fileName}-orthophoto.tif",
                ) else null,
                mapToolsPackage = if (packaged) packagedName("MAP.zip") else null,
                packageTitle = if (packaged) base.fileName.toString() else null,
            )
        }
    }
}
