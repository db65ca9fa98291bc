/*
 * Draws the converter's source-selection step as a Compose screen that keeps no converter state of
 * its own: it reads its parameters and the current strings from LocalAppStrings, and hands every
 * user action back through callbacks. A header summarises the accepted inputs, the number of
 * rejected inputs and the portable storage status. A scrollable list below it shows rejections
 * first, then each accepted file with whatever metadata it carries. Moving on is enabled only once
 * at least one input exists, and the whole-file shortcut appears only for exactly one input.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.desktop.generated.resources.Res
import de.valvilor.maptools.converter.desktop.generated.resources.map_source
import org.jetbrains.compose.resources.painterResource

/**
 * The caller owns both lists. The remove and choose callbacks change nothing here directly, so new
 * contents appear only when the caller recomposes this screen with updated lists.
 */
@Composable
fun SourceStep(
    inputFiles: List<InputFileInfo>,
    inputErrors: List<InputFileRejection>,
    portableStorageStatus: PortableStorageStatus,
    onChooseInputs: () -> Unit,
    onChooseArchive: () -> Unit,
    onRemoveInput: (InputFileInfo) -> Unit,
    onNext: () -> Unit,
    onConvertWholeFile: () -> Unit,
) {
    // Strings are used in two forms: indexing with a key gives fixed text, and calling with a key
    // and arguments gives formatted text such as counts or sizes.
    val strings = LocalAppStrings.current
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        ScreenTitle(strings["step.source"], strings["source.description_all"])
        // The weight makes the card take whatever height the title, the optional whole-file button
        // and the footer leave free in the outer column.
        CardContainer(Modifier.fillMaxWidth().weight(1f)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(Res.drawable.map_source), null, modifier = Modifier.size(64.dp))
                Spacer(Modifier.width(18.dp))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        when {
                            // The heading picks its text by count and then by format. For example,
                            // one file whose format is MAPSFORGE_POI gives the single-POI text,
                            // and three files give the multiple-files text with 3. The POI check
                            // runs before the elevation check, so it wins for a single file.
                            inputFiles.isEmpty() -> strings["source.none"]
                            inputFiles.size == 1 -> when {
                                inputFiles.single().format == InputFormat.MAPSFORGE_POI -> strings["source.one_poi"]
                                inputFiles.single().format.isElevationData() -> strings["source.one_elevation"]
                                else -> strings["source.one_map"]
                            }
                            else -> strings("source.status_multiple", inputFiles.size)
                        }, fontSize = 17.sp, fontWeight = FontWeight.SemiBold
                    )
                    if (inputFiles.isEmpty()) {
                        Text(strings["source.supported_all"], color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(strings["source.supported_archives"], color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    } else {
                        // This is reached only with at least one file, so the total is never an
                        // empty sum. The combined size is formatted once for the whole selection.
                        val totalBytes = inputFiles.sumOf { it.sizeBytes }
                        Text(strings("source.total_size", formatFileSize(totalBytes)), color = MaterialTheme.colorScheme.primary)
                        Text(strings["source.more_hint"], color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    // The rejected count can appear even when no file was accepted. One rejection
                    // uses its own wording, and more pass the count into the text.
                    if (inputErrors.isNotEmpty()) {
                        Text(
                            if (inputErrors.size == 1) strings["source.rejected_one"]
                            else strings("source.rejected_many", inputErrors.size),
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // The storage directory and free space are shown whatever the selection, so
                    // the user sees them before choosing anything.
                    Text(
                        strings("source.portable_storage", portableStorageStatus.directory),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                    Text(
                        strings("source.free_storage", formatFileSize(portableStorageStatus.usableBytes)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                    // The warning needs both conditions: with an empty selection it stays hidden
                    // even if hasEnoughSpace is false. It shows requiredBytes, not usableBytes.
                    if (inputFiles.isNotEmpty() && !portableStorageStatus.hasEnoughSpace) {
                        Text(
                            strings("source.low_storage", formatFileSize(portableStorageStatus.requiredBytes)),
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // This list takes the card's remaining height and scrolls inside it.
            // rememberScrollState keeps the scroll position across recompositions.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Rejections are listed above the accepted files under their own heading. The 6 dp
                // spacer adds to the 10 dp item spacing before the first accepted file.
                if (inputErrors.isNotEmpty()) {
                    Text(
                        strings["source.not_added"],
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.SemiBold
                    )
                    inputErrors.forEach { rejection ->
                        RejectedInputCard(rejection)
                    }
                    Spacer(Modifier.height(6.dp))
                }
                // Each optional line below appears only when its value is non-null, so one file
                // can show bounds and several kinds of metadata together. The path always comes
                // last.
                inputFiles.forEach { inputFile ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(inputFile.name, fontWeight = FontWeight.SemiBold)
                            Text(
                                "${inputFile.format.displayName} · ${formatFileSize(inputFile.sizeBytes)}",
                                color = MaterialTheme.colorScheme.primary
                            )
                            inputFile.bounds?.let { bounds ->
                                Text(
                                    "${formatCoordinate(bounds.west)} / ${formatCoordinate(bounds.south)} ${strings["source.to"]} ${formatCoordinate(bounds.east)} / ${formatCoordinate(bounds.north)}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp
                                )
                            }
                            inputFile.mapsforgeMetadata?.let { metadata ->
                                Text(
                                    strings("source.map_metadata", metadata.fileVersion, metadata.zoomLevelMin, metadata.zoomLevelMax),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp
                                )
                            }
                            inputFile.mapsforgePoiMetadata?.let { metadata ->
                                Text(
                                    strings("source.poi_metadata", metadata.schemaVersion, metadata.poiCount),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp
                                )
                            }
                            inputFile.elevationMetadata?.let { metadata ->
                                val summary = buildString {
                                    append("${metadata.width} × ${metadata.height}")
                                    // The format uses one decimal place and the default locale, so
                                    // 12.345 becomes "12.3" and the decimal mark follows the
                                    // system settings.
                                    metadata.resolutionMeters?.let { append(" · ${"%.1f".format(it)} m") }
                                    metadata.coordinateReferenceSystem?.let { append(" · $it") }
                                }
                                Text(summary, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                            }
                            Text(inputFile.path, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        }
                        Spacer(Modifier.width(12.dp))
                        // The InputFileInfo object itself goes to the callback, so matching the
                        // entry to remove is up to the caller.
                        OutlinedButton(onClick = { onRemoveInput(inputFile) }) {
                            Text(strings["common.remove"])
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(onClick = onChooseArchive) { Text(strings["source.add_archive"]) }
                Button(onClick = onChooseInputs) {
                    // The label changes once the first file is added. Both labels start the same
                    // onChooseInputs action.
                    Text(if (inputFiles.isEmpty()) strings["source.choose_first"] else strings["source.add_more"])
                }
            }
        }
        // The shortcut sits outside the card and exists only for exactly one input. With none or
        // several inputs it disappears.
        if (inputFiles.size == 1) {
            OutlinedButton(
                onClick = onConvertWholeFile,
                modifier = Modifier.align(Alignment.End)
            ) {
                Text(strings["source.convert_whole"])
            }
        }
        WorkflowFooter(
            status = when {
                // This status repeats the header's count logic but gives the same ready text for
                // any single file, whatever its format. canGoNext stops the next step while the
                // selection is empty.
                inputFiles.isEmpty() -> strings["source.status_choose"]
                inputFiles.size == 1 -> strings["source.status_ready"]
                else -> strings("source.status_multiple", inputFiles.size)
            },
            onNext = onNext,
            nextLabel = strings["source.next_area"],
            canGoNext = inputFiles.isNotEmpty()
        )
    }
}

/**
 * Shows one rejected input in the error-container colours: the file name in bold, then the reason,
 * then the full path in the smallest text, so a user can find the file.
 */
@Composable
private fun RejectedInputCard(rejection: InputFileRejection) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(rejection.fileName, fontWeight = FontWeight.Bold)
            Text(rejection.reason, fontSize = 12.sp)
            Text(rejection.path, fontSize = 11.sp)
        }
    }
}
