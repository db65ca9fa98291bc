/*
 * Launches the converter's desktop window and gives the Compose UI native AWT/Swing dialogs for
 * picking files, confirming overwrites and reporting finished exports. main loads the saved
 * language, prepares a portable runtime directory and points java.io.tmpdir at its session folder
 * before any window exists. A shutdown hook and the finally block both clean that runtime, so it
 * is cleared whether the application exits normally or the JVM stops early. Each dialog helper
 * takes the window as owner and the current string catalog. Archive import inspects each chosen
 * ZIP, lets the user pick entries and extracts them under the session temporary directory.
 */
@file:JvmName("MainKt")

package de.valvilor.maptools.converter.desktop

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import de.valvilor.maptools.converter.core.InputFileInspector
import de.valvilor.maptools.converter.desktop.generated.resources.Res
import de.valvilor.maptools.converter.desktop.generated.resources.maptools_logo
import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import java.net.URI
import java.nio.file.Path
import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.ListSelectionModel
import org.jetbrains.compose.resources.painterResource

fun main(arguments: Array<String>) {
    // A var because onPreferencesChanged replaces it. The dialog lambdas below read it when they
    // are invoked, so dialogs opened after a language switch use the new catalog.
    var strings = LocalizationCatalog.strings(AppPreferencesStore.load().language)
    val runtime = try {
        PlatformDirectories.prepareRuntime()
    } catch (exception: Exception) {
        // If the runtime cannot be prepared, the error is shown with the saved language and main
        // returns before tmpdir is redirected, the hook is registered or a window opens.
        JOptionPane.showMessageDialog(
            null,
            strings.get("dialog.storage_error") + "\n\n" + (exception.message ?: exception.javaClass.simpleName),
            strings.get("dialog.storage_error_title"),
            JOptionPane.ERROR_MESSAGE,
        )
        return
    }
    // Route all temporary files of this session into the portable runtime directory.
    System.setProperty("java.io.tmpdir", runtime.sessionTemporaryDirectory.toString())
    // Covers exits that never reach the finally block below, such as termination by the operating
    // system, so the session files are still removed.
    val cleanupHook = Thread(
        { PlatformDirectories.cleanupRuntime(runtime) },
        "maptools-portable-temp-cleanup",
    )
    Runtime.getRuntime().addShutdownHook(cleanupHook)

    try {
        application {
            val appIcon = painterResource(Res.drawable.maptools_logo)
            val state = rememberWindowState(
                width = 1_280.dp,
                height = 800.dp,
            )
            Window(
                onCloseRequest = ::exitApplication,
                state = state,
                title = "ValviLor MapTools Converter",
                icon = appIcon,
            ) {
                MapToolsConverterApp(
                    initialInputs = arguments.map(::File).filter(File::isFile),
                    onChooseInputs = { chooseInputFiles(window, strings) },
                    onChooseArchive = { chooseArchiveFiles(window, strings) },
                    onChooseReferenceFile = { chooseReferenceFile(window, strings) },
                    onChooseOutputBase = { suggestedName -> chooseOutputBase(window, suggestedName, strings) },
                    onOpenContainingDirectory = ::openContainingDirectory,
                    onExportCompleted = { outputs -> notifyExportCompleted(window, outputs, strings) },
                    onOpenExternalLink = { url -> Desktop.getDesktop().browse(URI(url)) },
                    onConfirmOverwrite = { paths -> confirmOverwrite(window, paths, strings) },
                    onPreferencesChanged = { preferences ->
                        strings = LocalizationCatalog.strings(preferences.language)
                    },
                )
            }
        }
    } finally {
        // removeShutdownHook throws IllegalStateException once the JVM is already shutting down.
        // runCatching swallows that so the direct cleanup on the next line still runs.
        runCatching { Runtime.getRuntime().removeShutdownHook(cleanupHook) }
        PlatformDirectories.cleanupRuntime(runtime)
    }
}

/**
 * Opens the parent folder of the absolute path in the system file manager, not the file itself.
 */
private fun openContainingDirectory(path: Path) =
    Desktop.getDesktop().open(path.toAbsolutePath().parent.toFile())

private fun notifyExportCompleted(
    owner: Frame,
    outputs: List<Path>,
    strings: AppStrings,
) {
    // Only the first output's folder is opened. With an empty list requireNotNull throws its
    // localized message inside runCatching, and the dialog then reports that message as the
    // open-folder failure instead of aborting.
    val outputDirectory = outputs.firstOrNull()?.toAbsolutePath()?.parent
    val openResult = runCatching {
        Desktop.getDesktop().open(requireNotNull(outputDirectory) { strings.get("dialog.no_output_folder") }.toFile())
    }
    val outputList = outputs.joinToString("\n") { "• ${it.fileName}" }
    val message = buildString {
        append(strings.get("dialog.export_completed"))
        if (outputList.isNotEmpty()) {
            append("\n\n").append(outputList)
        }
        if (outputDirectory != null) {
            append("\n\n").append(strings.get("export.output_folder")).append(":\n").append(outputDirectory)
        }
        openResult.exceptionOrNull()?.let { exception ->
            append("\n\n").append(strings.get("dialog.open_folder_failed")).append(": ")
                .append(exception.message ?: strings.get("dialog.unknown_error"))
        }
    }
    JOptionPane.showMessageDialog(
        owner,
        message,
        strings.get("dialog.export_success_title"),
        JOptionPane.INFORMATION_MESSAGE,
    )
}

private fun confirmOverwrite(
    owner: Frame,
    files: List<Path>,
    strings: AppStrings,
): Boolean {
    val fileList = files.joinToString("\n") { "• ${it.fileName}" }
    // Returns true only for Yes. Choosing No or closing the dialog both count as refusal.
    return JOptionPane.showConfirmDialog(
        owner,
        strings("dialog.overwrite_message", fileList),
        strings.get("dialog.overwrite_title"),
        JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE,
    ) == JOptionPane.YES_OPTION
}

private fun chooseOutputBase(
    owner: Frame,
    suggestedName: String,
    strings: AppStrings,
): File? {
    val dialog = FileDialog(owner, strings.get("dialog.save_output"), FileDialog.SAVE)
    dialog.file = suggestedName
    dialog.isVisible = true
    // The modal dialog blocks until closed. Cancelling leaves directory or file null, which yields
    // null instead of a File.
    val directory = dialog.directory ?: return null
    val file = dialog.file ?: return null
    return File(directory, file)
}

private fun chooseInputFiles(
    owner: Frame,
    strings: AppStrings,
): List<File> {
    val dialog = FileDialog(owner, strings.get("dialog.choose_input"), FileDialog.LOAD)
    dialog.isMultipleMode = true
    // The name is lowercased before format detection. A file is offered only if a format is found
    // and it is map, POI, elevation or raster image data.
    dialog.filenameFilter = FilenameFilter { _, name ->
        val format = InputFileInspector.detectFormat(name.lowercase())
        format != null && (
            format.isMapData ||
                format.isPoiData ||
                format.isElevationData ||
                format.isRasterImageData
            )
    }
    dialog.isVisible = true
    // The result is narrowed to regular files only; the format filter is not applied again here.
    return dialog.files.filter(File::isFile)
}

private val referenceFileExtensions = listOf(".gpx", ".kml", ".kmz", ".geojson", ".json", ".gpkg", ".asmaps")

private fun chooseReferenceFile(
    owner: Frame,
    strings: AppStrings,
): File? {
    val dialog = FileDialog(owner, strings.get("dialog.choose_reference"), FileDialog.LOAD)
    dialog.filenameFilter = FilenameFilter { _, name ->
        referenceFileExtensions.any { extension -> name.endsWith(extension, ignoreCase = true) }
    }
    dialog.isVisible = true
    // Single-selection mode, so files holds at most one entry. It is empty on cancel, which yields
    // null.
    return dialog.files.firstOrNull(File::isFile)
}

private fun chooseArchiveFiles(
    owner: Frame,
    strings: AppStrings,
): List<File> {
    val dialog = FileDialog(owner, strings.get("dialog.choose_archive"), FileDialog.LOAD)
    dialog.isMultipleMode = true
    dialog.filenameFilter = FilenameFilter { _, name -> name.endsWith(".zip", ignoreCase = true) }
    dialog.isVisible = true
    // All archives from this pick extract into one shared folder under the session temporary
    // directory.
    val extractionRoot = PlatformDirectories.sessionTemporaryDirectory().resolve("archive-imports")
    return dialog.files
        .filter(File::isFile)
        .flatMap { archiveFile ->
            try {
                val inspection = ZipArchiveImporter.inspect(archiveFile.toPath())
                val selected = chooseArchiveEntries(owner, inspection, strings)
                // An empty selection, including a cancelled entry dialog, skips extraction for
                // this archive.
                if (selected.isEmpty()) {
                    emptyList()
                } else {
                    ZipArchiveImporter
                        .extractSelected(inspection, selected, extractionRoot)
                        .map(Path::toFile)
                }
            } catch (exception: Exception) {
                JOptionPane.showMessageDialog(
                    owner,
                    strings("archive.error", archiveFile.name, exception.message ?: exception.javaClass.simpleName),
                    strings.get("archive.error_title"),
                    JOptionPane.ERROR_MESSAGE,
                )
                emptyList()
            }
        }
}

private fun chooseArchiveEntries(
    owner: Frame,
    inspection: ZipArchiveInspection,
    strings: AppStrings,
): Set<Int> {
    // A lone entry is selected without asking. With zero entries the dialog still opens on an
    // empty list, and OK returns an empty set.
    if (inspection.entries.size == 1) return setOf(inspection.entries.single().ordinal)

    val model = DefaultListModel<String>()
    // Rows are added in entry order, so a row index later maps straight back to
    // inspection.entries.
    inspection.entries.forEach { entry ->
        model.addElement(
            "${entry.archivePath}  ·  ${entry.format.displayName}  ·  ${
                formatFileSize(entry.uncompressedBytes)
            }",
        )
    }
    val list = JList(model).apply {
        selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        // Shows between 5 and 14 rows: 3 entries reserve 5 rows, 20 entries show 14 with
        // scrolling.
        visibleRowCount = inspection.entries.size.coerceIn(5, 14)
        // Every row starts selected, so pressing OK right away imports all entries. The guard
        // avoids an invalid interval on an empty list.
        if (model.size > 0) setSelectionInterval(0, model.size - 1)
    }
    val summary = buildString {
        append(strings("archive.summary", inspection.archive.fileName, inspection.entries.size))
        if (inspection.ignoredEntryCount > 0) {
            append("\n").append(strings("archive.ignored", inspection.ignoredEntryCount))
        }
        if (inspection.nestedArchiveCount > 0) {
            append("\n").append(strings("archive.nested", inspection.nestedArchiveCount))
        }
        append("\n").append(strings.get("archive.select_hint"))
    }
    val panel = JPanel(BorderLayout(0, 8)).apply {
        preferredSize = Dimension(760, 420)
        add(
            JTextArea(summary).apply {
                isEditable = false
                isOpaque = false
                lineWrap = true
                wrapStyleWord = true
                border = null
            },
            BorderLayout.NORTH,
        )
        add(JScrollPane(list), BorderLayout.CENTER)
    }

    // Cancel or closing the dialog discards any selection the user made.
    if (JOptionPane.showConfirmDialog(
            owner,
            panel,
            strings.get("archive.select_title"),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
        ) != JOptionPane.OK_OPTION
    ) {
        return emptySet()
    }
    // Row indices are turned into each entry's ordinal, which is what extractSelected receives.
    // The linked set keeps the selection order.
    return list.selectedIndices
        .mapTo(linkedSetOf()) { index -> inspection.entries[index].ordinal }
}
