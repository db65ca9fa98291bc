/*
 * Derives an export's output paths from a chosen base path and an ExportSelection, and checks them
 * against the input files. fromSelectedBase strips a known extension and attaches one name per
 * selected output. suggestedBaseName builds a default name from the same selection.
 * sourceConflicts reports any output that resolves to the same path as a source.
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
) {
    /**
     * Holds only the selected targets, in the fixed order map, POI, PBF, elevation, and is
     * computed once at construction.
     */
    val all: List<Path> = listOfNotNull(mapsforgeMap, mapsforgePoi, filteredPbf, elevationData)

    fun sourceConflicts(sources: Iterable<Path>): List<Path> {
        // Both sides are made absolute and normalized, so that relative spellings of one file
        // compare equal; symlinks are not resolved.
        val normalizedSources = sources.mapTo(HashSet()) { source -> source.toAbsolutePath().normalize() }
        return all.filter { output -> output.toAbsolutePath().normalize() in normalizedSources }
    }

    companion object {
        /**
         * The first match wins, so ".osm.pbf" must stay ahead of ".pbf"; otherwise "a.osm.pbf"
         * would leave the base "a.osm".
         */
        private val KNOWN_SUFFIXES = listOf(
            ".osm.pbf",
            ".geotiff",
            ".pbf",
            ".map",
            ".poi",
            ".tiff",
            ".tif",
            ".asc",
            ".hgt",
            ".dt0",
            ".dt1",
            ".dt2",
        )

        fun suggestedBaseName(
            sourceBaseName: String,
            fullFile: Boolean,
            selection: ExportSelection,
        ): String {
            require(sourceBaseName.isNotBlank()) { "Der Quelldateiname ist ungültig." }

            // Parts are joined with hyphens. For example, a full-file export of "src" with only
            // SRTM_HGT elevation yields "src-konvertiert-dem-srtm-hgt".
            return buildList {
                add(sourceBaseName)
                add(if (fullFile) "konvertiert" else "ausschnitt")
                if (selection.mapsforgeMap) {
                    add("mapv${selection.mapFormatVersion.metadataVersion}")
                }
                if (selection.mapsforgePoi) {
                    add("poiv${selection.poiSchemaVersion.metadataVersion}")
                }
                if (selection.elevationData) {
                    add("dem-${selection.elevationOutputFormat.name.lowercase().replace('_', '-')}")
                }
            }.joinToString(separator = "-")
        }

        fun fromSelectedBase(
            selectedPath: Path,
            selection: ExportSelection,
        ): ExportTargets {
            require(selection.hasOutput) { "Mindestens ein Ausgabeformat muss gewählt sein." }

            val absoluteSelectedPath = selectedPath.toAbsolutePath().normalize()
            val selectedName = absoluteSelectedPath.fileName.toString()
            // Matching ignores case, so "A.MAP" loses ".MAP". A name with no known suffix is kept
            // whole, so "area.txt" stays the base.
            val knownSuffix = KNOWN_SUFFIXES.firstOrNull { suffix ->
                selectedName.endsWith(suffix, ignoreCase = true)
            }
            val baseName = when (knownSuffix) {
                null -> selectedName
                else -> selectedName.dropLast(knownSuffix.length)
            }
            // A name made only of a suffix, such as ".map", strips to an empty base and is
            // rejected.
            require(baseName.isNotBlank()) { "Der Ausgabename ist ungültig." }

            val base = absoluteSelectedPath.resolveSibling(baseName)
            val mapsforgeMap = base.resolveSibling("${base.fileName}.map").takeIf { selection.mapsforgeMap }
            val mapsforgePoi = base.resolveSibling("${base.fileName}.poi").takeIf { selection.mapsforgePoi }
            val filteredPbf = base.resolveSibling("${base.fileName}.osm.pbf").takeIf { selection.filteredPbf }
            // SRTM_HGT and DTED get a "-hgt" or "-dted" name with no extension, while other
            // formats append their own extension. The path is discarded unless elevation is
            // selected.
            val elevationData = when (selection.elevationOutputFormat) {
                ElevationOutputFormat.SRTM_HGT -> base.resolveSibling("${base.fileName}-hgt")
                ElevationOutputFormat.DTED -> base.resolveSibling("${base.fileName}-dted")
                else -> base.resolveSibling("${base.fileName}${selection.elevationOutputFormat.extension}")
            }.takeIf { selection.elevationData }

            return ExportTargets(
                mapsforgeMap = mapsforgeMap,
                mapsforgePoi = mapsforgePoi,
                filteredPbf = filteredPbf,
                elevationData = elevationData,
            )
        }
    }

}
