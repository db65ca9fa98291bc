/*
 * These are helpers for the desktop converter app. inspectInputFile first lets InputFileInspector
 * detect the format, then fills in the metadata from the reader for that format. OSM XML inputs
 * are first converted to a temporary PBF, and that file's path becomes the processing path. The
 * smaller functions build user-facing error text, set the MapTools package default, strip known
 * file extensions and delete export targets. The MutableState extension properties give named read
 * and write access to the app's Compose state holders.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState

import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoTiffRoleSelection
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.InputFileInspector
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.MapSelectionShape
import de.valvilor.maptools.converter.core.elevation.ElevationMetadataReader
import de.valvilor.maptools.converter.core.mapsforge.MapsforgeMapSource
import de.valvilor.maptools.converter.core.pbf.OsmXmlPbfConverter
import de.valvilor.maptools.converter.core.pbf.PbfHeaderReader
import de.valvilor.maptools.converter.core.raster.RasterImageMetadataReader

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.UUID

import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists

/**
 * Each failure's text is joined with " · "; an empty list gives the localized unknown-preview
 * message instead of an empty string.
 */
internal fun previewFailureSummary(failures: List<PreviewSourceFailure>, strings: AppStrings): String =
    failures.takeIf(List<PreviewSourceFailure>::isNotEmpty)
        ?.joinToString(separator = " · ") { failure -> previewFailureSummaryText(failure) }
        ?: strings["error.preview_unknown"]

/**
 * The package flag is forced off when no compatible output remains. It is switched on only when
 * the count of compatible outputs rises from below two to two or more. For example, previous 1 and
 * now 2 gives true, while previous 2 and now 3 keeps the current choice.
 */
internal fun ExportSelection.withMapToolsPackageDefault(previous: ExportSelection): ExportSelection =
    when {
        !hasMapToolsCompatibleOutput -> copy(mapToolsPackage = false)
        mapToolsCompatibleOutputCount >= 2 && previous.mapToolsCompatibleOutputCount < 2 -> {
            copy(mapToolsPackage = true)
        }
        else -> this
    }

internal fun sourceNameWithoutKnownExtension(name: String): String {
    // The list order matters, because firstOrNull takes the first case-insensitive match. Compound
    // suffixes such as ".osm.pbf" come before ".pbf" and ".osm", so "Berlin.OSM.PBF" becomes
    // "Berlin" and not "Berlin.OSM". A name with no listed suffix is returned unchanged.
    val extension = listOf(
        ".osm.pbf", ".osm.bz2", ".osm.gz", ".copc.laz", ".geotiff", ".tiff", ".pbf",
        ".map", ".poi", ".osm", ".tif", ".asc", ".xyz", ".csv", ".las", ".laz",
        ".hgt", ".dt0", ".dt1", ".dt2",
    ).firstOrNull { suffix ->
        name.endsWith(suffix, ignoreCase = true)
    } ?: return name

    // If stripping leaves a blank base, as with a file named ".pbf", the full name is kept.
    return name.dropLast(extension.length).takeIf(String::isNotBlank) ?: name
}

/**
 * A missing path is a no-op; a failing delete throws, and a directory may then be left partly
 * emptied.
 */
internal fun deleteExportTarget(path: Path) {
    if (!Files.exists(path)) return
    if (Files.isDirectory(path)) {
        Files.walk(path).use { paths ->
            // Reverse order deletes entries before their parent directories.
            paths.sorted(Comparator.reverseOrder()).forEach(Files::delete)
        }
    } else {
        Files.delete(path)
    }
}

/**
 * The arguments fill the placeholders of "error.storage_insufficient" in this order: required
 * size, usable size, then directory.
 */
internal fun PortableStorageStatus.insufficientSpaceMessage(
    strings: AppStrings,
): String = strings(
    "error.storage_insufficient",
    formatFileSize(requiredBytes),
    formatFileSize(usableBytes),
    directory,
)

/**
 * Liest die formatabhängigen Metadaten einer Eingabedatei.
 *
 * OSM-XML-Dateien werden dazu in eine temporäre PBF-Datei umgewandelt.
 */
internal fun inspectInputFile(
    file: File,
    strings: AppStrings = LocalizationCatalog.strings(AppLanguage.GERMAN),
    geoTiffRoleSelection: GeoTiffRoleSelection = GeoTiffRoleSelection.AUTO,
): Result<InputFileInfo> = runCatching {
    // A null result means the format was not recognized; error() throws, and runCatching turns
    // that into a failed Result carrying the localized message.
    val info = InputFileInspector.inspect(
        path = file.absolutePath,
        name = file.name,
        sizeBytes = file.length(),
    ) ?: error(strings["error.unknown_format"])

    when (info.format) {
        InputFormat.OSM_PBF -> info.copy(
            pbfMetadata = PbfHeaderReader.read(file.toPath()),
        )

        InputFormat.OSM_XML,
        InputFormat.OSM_XML_GZIP,
        InputFormat.OSM_XML_BZIP2 -> {
            // Each XML import writes a UUID-named PBF in the session's "osm-imports" directory, so
            // repeated imports of the same file do not overwrite one another.
            val workspaceDirectory = PlatformDirectories.sessionTemporaryDirectory()
                .resolve("osm-imports")
            workspaceDirectory.createDirectories()
            val materializedPbf = workspaceDirectory.resolve("osm-${UUID.randomUUID()}.osm.pbf")
            try {
                OsmXmlPbfConverter.convert(
                    source = file.toPath(),
                    format = info.format,
                    output = materializedPbf,
                )
                // processingPath points later steps at the converted PBF rather than the XML
                // source, so the file must outlive this call.
                info.copy(
                    processingPath = materializedPbf.toString(),
                    pbfMetadata = PbfHeaderReader.read(materializedPbf),
                )
            } catch (error: Throwable) {
                // On any failure the partial PBF is removed and the error is rethrown so that the
                // Result reports it; on success the file is kept.
                materializedPbf.deleteIfExists()
                throw error
            }
        }

        InputFormat.MAPSFORGE_MAP -> info.copy(
            mapsforgeMetadata = MapsforgeMapSource.readMetadata(file.toPath()),
        )

        InputFormat.MAPSFORGE_POI -> info.copy(
            mapsforgePoiMetadata = MapsforgePoiSource.readMetadata(file.toPath()),
        )

        InputFormat.ELEVATION_HGT,
        InputFormat.ELEVATION_ASC,
        InputFormat.ELEVATION_DTED,
        InputFormat.ELEVATION_XYZ,
        InputFormat.ELEVATION_LAS,
        InputFormat.ELEVATION_LAZ -> info.copy(
            elevationMetadata = ElevationMetadataReader.read(file.toPath(), info.format),
        )

        InputFormat.ELEVATION_GEOTIFF -> {
            val raster = RasterImageMetadataReader.inspect(file.toPath())
            // An explicit role overrides detection, while AUTO falls back to raster.automaticRole;
            // if detection also yields AUTO, the branch below fails.
            val selectedRole = geoTiffRoleSelection.takeUnless { role ->
                role == GeoTiffRoleSelection.AUTO
            } ?: raster.automaticRole
            when (selectedRole) {
                GeoTiffRoleSelection.AUTO -> error("Die automatische GeoTIFF-Klassifizierung ist fehlgeschlagen.")
                GeoTiffRoleSelection.ELEVATION -> {
                    // An elevation GeoTIFF must have exactly one band; a three-band image fails
                    // with a localized message that includes the count 3.
                    require(raster.metadata.bandCount == 1) {
                        strings("error.geotiff_elevation_multiband", raster.metadata.bandCount)
                    }
                    // The stored selection is the requested one, so it stays AUTO even when
                    // detection resolved it to ELEVATION.
                    info.copy(
                        elevationMetadata = ElevationMetadataReader.read(file.toPath(), info.format),
                        geoTiffRoleSelection = geoTiffRoleSelection,
                    )
                }
                // The format is reclassified as RASTER_IMAGE_GEOTIFF, so later steps treat the
                // file as imagery and not as elevation.
                GeoTiffRoleSelection.ORTHOPHOTO -> info.copy(
                    format = InputFormat.RASTER_IMAGE_GEOTIFF,
                    rasterImageMetadata = raster.metadata,
                    geoTiffRoleSelection = geoTiffRoleSelection,
                )
            }
        }

        InputFormat.RASTER_IMAGE_GEOTIFF -> info.copy(
            rasterImageMetadata = RasterImageMetadataReader.read(file.toPath()),
            geoTiffRoleSelection = geoTiffRoleSelection,
        )
    }
}

/**
 * The exception message is used when it is non-blank; otherwise the localized "unreadable file"
 * text is used.
 */
internal fun inputFileRejection(
    file: File,
    exception: Throwable,
    strings: AppStrings = LocalizationCatalog.strings(AppLanguage.GERMAN),
): InputFileRejection = InputFileRejection(
    fileName = file.name,
    path = file.absolutePath,
    reason = exception.message?.takeIf(String::isNotBlank) ?: strings["error.file_unreadable"],
)

/**
 * Setting the property writes MutableState.value, so Compose readers of that state recompose.
 */
internal var MutableState<AppPreferences>.preferences: AppPreferences
    get() = value
    set(value) {
        this.value = value
    }

/**
 * The state is updated before saving, so the UI shows the change even if persisting fails; save
 * errors are silently swallowed.
 */
internal fun MutableState<AppPreferences>.updatePreferences(update: AppPreferences) {
    preferences = update
    runCatching { AppPreferencesStore.save(update) }
}

/**
 * currentStep and furthestVisitedStep share the same receiver type and both just wrap value. Which
 * meaning applies depends only on the state object they are called on.
 */
internal var MutableState<WorkflowStep>.currentStep: WorkflowStep
    get() = value
    set(value) {
        this.value = value
    }

internal var MutableState<WorkflowStep>.furthestVisitedStep: WorkflowStep
    get() = value
    set(value) {
        this.value = value
    }

internal var MutableState<List<InputFileInfo>>.inputFiles: List<InputFileInfo>
    get() = value
    set(value) {
        this.value = value
    }

internal var MutableState<List<InputFileRejection>>.inputErrors: List<InputFileRejection>
    get() = value
    set(value) {
        this.value = value
    }

internal var MutableState<List<MapSelectionShape>>.selectedAreas: List<MapSelectionShape>
    get() = value
    set(value) {
        this.value = value
    }

internal var MutableState<ContentSelection>.contentSelection: ContentSelection
    get() = value
    set(value) {
        this.value = value
    }

internal var MutableState<ExportSelection>.exportSelection: ExportSelection
    get() = value
    set(value) {
        this.value = value
    }
