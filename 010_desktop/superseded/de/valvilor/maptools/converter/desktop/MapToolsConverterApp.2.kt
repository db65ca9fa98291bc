/*
 * Helpers for the desktop converter app. They build user-facing error text from preview failures,
 * storage shortfalls and rejected files, strip known extensions from source names, and delete
 * export targets. inspectInputFile detects a file's format and attaches the matching metadata. Its
 * Result lets a caller turn a failure into an InputFileRejection via inputFileRejection. The
 * remaining extensions read and write Compose MutableState holders by assigning value.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.InputFileInspector
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.MapSelectionShape
import de.valvilor.maptools.converter.core.elevation.ElevationMetadataReader
import de.valvilor.maptools.converter.core.mapsforge.MapsforgeMapSource
import de.valvilor.maptools.converter.core.pbf.PbfHeaderReader
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator

internal fun previewFailureSummary(failures: List<PreviewSourceFailure>, strings: AppStrings): String {
    // With no recorded failures a generic localized message is shown; otherwise each failure's
    // text is joined with " · ".
    if (failures.isEmpty()) return strings["error.preview_unknown"]
    return failures.joinToString(" · ") { previewFailureText(it) }
}

private fun sourceNameWithoutKnownExtension(name: String): String {
    val extensions = listOf(".osm.pbf", ".geotiff", ".tiff", ".pbf", ".map", ".poi", ".tif", ".asc", ".hgt", ".dt0", ".dt1", ".dt2")
    // Order matters: ".osm.pbf" is checked before ".pbf", so "berlin.osm.pbf" becomes "berlin"
    // rather than "berlin.osm". Matching ignores case.
    val extension = extensions.firstOrNull { name.endsWith(it, ignoreCase = true) } ?: return name
    // If stripping leaves nothing, as with a file named ".map", the full name is kept instead of a
    // blank one.
    return name.dropLast(extension.length).takeIf(String::isNotBlank) ?: name
}

private fun deleteExportTarget(path: Path) {
    if (!Files.exists(path)) return
    // Files.walk also yields the root directory itself, so after reverse sorting it is deleted
    // last.
    if (Files.isDirectory(path)) {
        // Deepest entries first so directories are empty when they are deleted
        Files.walk(path).use { walk -> walk.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    } else {
        Files.delete(path)
    }
}

/**
 * The arguments fill the message in this order: required size, usable size, then the directory.
 */
private fun PortableStorageStatus.insufficientSpaceMessage(strings: AppStrings): String = strings(
    "error.storage_insufficient",
    formatFileSize(requiredBytes),
    formatFileSize(usableBytes),
    directory,
)

/**
 * runCatching turns both the unknown-format error and any exception from the metadata readers into
 * a failed Result. Messages default to German strings.
 */
internal fun inspectInputFile(file: File, strings: AppStrings = LocalizationCatalog.strings(AppLanguage.GERMAN)): Result<InputFileInfo> = runCatching {
    val inspected = InputFileInspector.inspect(file.absolutePath, file.name, file.length())
        ?: error(strings["error.unknown_format"])
    // Each branch copies the inspected info with only the metadata field for its format filled in.
    // Any other format fails with a message naming it.
    when (inspected.format) {
        InputFormat.MAPSFORGE_MAP -> inspected.copy(mapsforgeMap = MapsforgeMapSource.readMetadata(file.toPath()))
        InputFormat.MAPSFORGE_POI -> inspected.copy(mapsforgePoi = MapsforgePoiSource.readMetadata(file.toPath()))
        InputFormat.OSM_PBF -> inspected.copy(osmPbf = PbfHeaderReader.read(file.toPath()))
        // The four elevation formats share one reader, which is told the detected format.
        InputFormat.ELEVATION_HGT,
        InputFormat.ELEVATION_GEOTIFF,
        InputFormat.ELEVATION_ASC,
        InputFormat.ELEVATION_DTED,
        -> inspected.copy(elevation = ElevationMetadataReader.read(file.toPath(), inspected.format))
        else -> error(strings("error.format_unsupported", inspected.format.displayName))
    }
}

/**
 * The reason is the exception's message unless it is null or blank, in which case a generic
 * unreadable-file text is used.
 */
internal fun inputFileRejection(file: File, exception: Throwable, strings: AppStrings = LocalizationCatalog.strings(AppLanguage.GERMAN)): InputFileRejection =
    InputFileRejection(
        displayName = file.name,
        rawName = file.absolutePath,
        reason = exception.message?.takeIf(String::isNotBlank) ?: strings["error.file_unreadable"],
    )

// Getters and setters for the app's state holders
private fun MutableState<AppPreferences>.preferences() = value
private fun MutableState<AppPreferences>.setPreferences(value: AppPreferences) { this.value = value }
/**
 * The in-memory state is set before saving. Because save errors are swallowed, the UI keeps the
 * new preferences even if persisting them fails.
 */
private fun MutableState<AppPreferences>.update(value: AppPreferences) { setPreferences(value); runCatching { AppPreferencesStore.save(value) } }

private fun MutableState<WorkflowStep>.step() = value
private fun MutableState<WorkflowStep>.setStep(value: WorkflowStep) { this.value = value }

/**
 * This has the same receiver type as step(), so which step it tracks depends only on the state
 * object it is called on.
 */
private fun MutableState<WorkflowStep>.furthestStep() = value
private fun MutableState<WorkflowStep>.setFurthestStep(value: WorkflowStep) { this.value = value }

private fun MutableState<List<InputFileInfo>>.inputFiles() = value
private fun MutableState<List<InputFileInfo>>.setInputFiles(value: List<InputFileInfo>) { this.value = value }

private fun MutableState<List<InputFileRejection>>.inputErrors() = value
private fun MutableState<List<InputFileRejection>>.setInputErrors(value: List<InputFileRejection>) { this.value = value }

private fun MutableState<List<MapSelectionShape>>.selectedAreas() = value
private fun MutableState<List<MapSelectionShape>>.setSelectedAreas(value: List<MapSelectionShape>) { this.value = value }

internal fun MutableState<ContentSelection>.contentSelection() = value
private fun MutableState<ContentSelection>.setContentSelection(value: ContentSelection) { this.value = value }

internal fun MutableState<ExportSelection>.exportSelection() = value
private fun MutableState<ExportSelection>.setExportSelection(value: ExportSelection) { this.value = value }

private fun MutableState<PreviewUiState>.previewState() = value
internal fun MutableState<PreviewUiState>.setPreviewState(value: PreviewUiState) { this.value = value }

private fun MutableState<String>.sourceKey() = value
private fun MutableState<String>.setSourceKey(value: String) { this.value = value }

/**
 * Holds a Ready preview or null when there is none.
 */
private fun MutableState<PreviewUiState.Ready?>.current() = value
private fun MutableState<PreviewUiState.Ready?>.setCurrent(value: PreviewUiState.Ready?) { this.value = value }

private fun MutableState<Boolean>.requested() = value
private fun MutableState<Boolean>.setRequested(value: Boolean) { this.value = value }
