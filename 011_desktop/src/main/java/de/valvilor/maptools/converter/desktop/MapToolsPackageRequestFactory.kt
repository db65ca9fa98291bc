/*
 * Builds a package request from the converter outputs. It adds one dataset for each output path
 * that is non-null: the base map, then the POI database, then the elevation data. Each dataset
 * lists its files as absolute, normalized source paths, each paired with an archive path checked
 * by MapToolsPackagePath.validate. Elevation output can be a single file or a directory; a
 * directory is walked, and its files are placed under the directory's own name. If all three
 * outputs are null, the request fails with IllegalArgumentException.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.ElevationMetadata
import de.valvilor.maptools.converter.core.ElevationOutputFormat
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.MapFormatVersion
import de.valvilor.maptools.converter.core.PoiSchemaVersion

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

object MapToolsPackageRequestFactory {
    fun fromValidatedOutputs(
        target: Path,
        title: String,
        producerVersion: String,
        bounds: GeoBounds,
        mapOutput: Path?,
        mapFormatVersion: MapFormatVersion,
        poiOutput: Path?,
        poiSchemaVersion: PoiSchemaVersion,
        elevationOutput: Path?,
        elevationFormat: ElevationOutputFormat,
        elevationMetadata: ElevationMetadata?
    ): MapToolsPackageRequest {
        val datasets = buildList {
            // The map file sits at the archive root under its own name, so /out/berlin.map becomes
            // archive path "berlin.map".
            mapOutput?.let { output ->
                add(
                    MapToolsPackageDatasetInput(
                        id = "base-map",
                        title = "$title Karte",
                        role = MapToolsDatasetRole.MAP,
                        format = MapToolsDatasetFormat.MAPSFORGE_MAP,
                        formatVersion = mapFormatVersion.metadataVersion,
                        files = listOf(output.asPackageInput(output.fileName.toString()))
                    )
                )
            }
            poiOutput?.let { output ->
                add(
                    MapToolsPackageDatasetInput(
                        id = "poi-database",
                        title = "$title POIs",
                        role = MapToolsDatasetRole.POI,
                        format = MapToolsDatasetFormat.MAPSFORGE_POI,
                        formatVersion = poiSchemaVersion.metadataVersion,
                        files = listOf(output.asPackageInput(output.fileName.toString()))
                    )
                )
            }
            // Elevation datasets also carry a fixed CRS and optional resolution and no-data
            // values. When elevationMetadata is null, both values stay null.
            elevationOutput?.let { output ->
                add(
                    MapToolsPackageDatasetInput(
                        id = "elevation",
                        title = "$title Höhendaten",
                        role = MapToolsDatasetRole.ELEVATION,
                        format = when (elevationFormat) {
                            // This when has no else branch, so adding an ElevationOutputFormat
                            // constant forces a new mapping here to compile.
                            ElevationOutputFormat.GEOTIFF -> MapToolsDatasetFormat.GEOTIFF_DEM
                            ElevationOutputFormat.ESRI_ASCII_GRID -> MapToolsDatasetFormat.ESRI_ASCII_GRID
                            ElevationOutputFormat.SRTM_HGT -> MapToolsDatasetFormat.HGT
                            ElevationOutputFormat.DTED -> MapToolsDatasetFormat.DTED
                        },
                        crs = "EPSG:4326",
                        resolutionMeters = elevationMetadata?.resolutionMeters,
                        noDataValue = elevationMetadata?.noDataValue,
                        files = collectElevationFiles(output)
                    )
                )
            }
        }
        // With no map, POI or elevation output there is nothing to package, so the call fails here
        // and no request is built.
        require(datasets.isNotEmpty()) { "Es wurde keine MapTools-kompatible Ausgabe erzeugt." }
        return MapToolsPackageRequest(
            target = target,
            title = title,
            producerVersion = producerVersion,
            bounds = bounds,
            datasets = datasets
        )
    }

    /**
     * A regular file that is not followed through a link is packaged as it is. Anything else must
     * be a directory that is not a link, whose regular files are all collected.
     */
    private fun collectElevationFiles(output: Path): List<MapToolsPackageInputFile> {
        if (Files.isRegularFile(output, LinkOption.NOFOLLOW_LINKS)) {
            return listOf(output.asPackageInput(output.fileName.toString()))
        }
        require(Files.isDirectory(output, LinkOption.NOFOLLOW_LINKS)) {
            "Das Höhendaten-Ausgabeziel fehlt: $output"
        }
        require(!Files.isSymbolicLink(output)) {
            "Symbolische Links sind in MapTools-Paketen unzulässig."
        }
        // Both the root and each walked file are made absolute and normalized, so relativize
        // compares matching forms.
        val root = output.toAbsolutePath().normalize()
        // The prefix is the directory's own name; for example, output /tmp/dem gives the prefix
        // "dem".
        val prefix = MapToolsPackagePath.validate(root.fileName.toString())
        // use closes the walk stream and its directory handles. sorted gives a deterministic file
        // order by path.
        val files = Files.walk(root).use { paths ->
            paths
                .filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }
                .sorted()
                .map { file ->
                    require(!Files.isSymbolicLink(file)) {
                        "Symbolische Links sind in MapTools-Paketen unzulässig."
                    }
                    // For example, root /tmp/dem and file /tmp/dem/N50/E010.hgt give
                    // "N50/E010.hgt" and archive path "dem/N50/E010.hgt". Windows backslashes
                    // become '/'.
                    val relative = root.relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/')
                    file.asPackageInput("$prefix/$relative")
                }
                .toList()
        }
        // A directory with no regular files, even if it has subdirectories, is rejected.
        require(files.isNotEmpty()) { "Die Höhendatenausgabe enthält keine Dateien." }
        return files
    }

    /**
     * Every archive path passes through validate here, so each dataset's files are checked the
     * same way.
     */
    private fun Path.asPackageInput(archivePath: String): MapToolsPackageInputFile {
        val path = toAbsolutePath().normalize()
        return MapToolsPackageInputFile(path, MapToolsPackagePath.validate(archivePath))
    }
}
