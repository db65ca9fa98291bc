/*
 * Builds the final export screen of the workflow from the current inputs, the selected areas and
 * the export state. It shows a summary card of sources, area and chosen outputs, an engine card
 * whose text and buttons follow the ExportUiState, and a data notice at the end. On every
 * recomposition, ExportStep works out the regions, their bounding box and the area ratio from the
 * selected shapes, then picks summary rows according to how the input files are classified. It
 * keeps no state of its own: every change, start, cancel or folder request goes out through the
 * callbacks.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoRectangleRegion
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.MapSelectionShape
import de.valvilor.maptools.converter.core.toGeoRegions
import de.valvilor.maptools.converter.core.unionAreaSquareKilometers
import de.valvilor.maptools.converter.core.unionOrNull
import java.nio.file.Path
import kotlin.math.roundToInt

@Composable
fun ExportStep(
    inputFiles: List<InputFileInfo>,
    sourceBounds: GeoBounds,
    selectedAreas: List<MapSelectionShape>,
    contentSelection: ContentSelection,
    exportSelection: ExportSelection,
    exportState: ExportUiState,
    onExportSelectionChange: (ExportSelection) -> Unit,
    onBack: () -> Unit,
    onStartExport: () -> Unit,
    onCancelExport: () -> Unit,
    onOpenContainingDirectory: (Path) -> Unit,
) {
    val strings = LocalAppStrings.current
    // Regions are derived again on each recomposition from the selected shapes, clipped or placed
    // against the source bounds, and drive both the coordinate row and the area ratio.
    val regions = selectedAreas.toGeoRegions(sourceBounds)
    // The union of all region bounds falls back to the source bounds when there are no regions,
    // as in the POI-only case, where it is never shown.
    val selectionBounds = regions.map { region -> region.bounds }.unionOrNull() ?: sourceBounds
    // The selected area and the whole source area both go through the same union-area calculation.
    // Wrapping the source bounds in a single rectangle region makes their ratio comparable, for
    // example 250 km² of 1000 km² gives 0.25.
    val selectedArea = regions.unionAreaSquareKilometers(sourceBounds)
    val sourceArea = listOf(GeoRectangleRegion(sourceBounds)).unionAreaSquareKilometers()
    // Classifies the inputs into map and POI sources. Its flags decide which summary rows appear
    // below and whether the data notice is shown.
    val sourceSet = inputFiles.toInputSourceSet()

    ScrollableWorkflowPage(
        footer = {
            WorkflowFooter(
                message = when (exportState) {
                    // The footer mirrors the engine card. Only the Running state passes the
                    // engine's own message through, while the other states use fixed strings.
                    ExportUiState.Idle -> strings["export.status_ready"]
                    is ExportUiState.Running -> exportState.message
                    is ExportUiState.Completed -> strings["export.status_completed"]
                    is ExportUiState.Failed -> strings["export.status_failed"]
                },
                onBack = onBack,
            )
        },
    ) {
        ScreenTitle(
            title = strings["step.export"],
            subtitle = strings["export.description"],
        )
        CardContainer(Modifier.fillMaxWidth()) {
            Text(
                strings["export.summary"],
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(18.dp))
            SummaryRow(
                label = strings["export.sources"],
                value = if (inputFiles.size == 1) inputFiles.single().name else strings("area.combined_sources", inputFiles.size),
            )
            SummaryRow(
                label = strings["export.file_format"],
                value = inputFiles.map(InputFileInfo::format).distinct().joinToString(" + ") { format ->
                    when (format) {
                        InputFormat.OSM_PBF -> "OSM-PBF"
                        InputFormat.MAPSFORGE_MAP -> "Mapsforge .map"
                        else -> format.displayName
                    }
                },
            )
            SummaryRow(
                label = strings["export.source_size"],
                value = formatFileSize(inputFiles.sumOf(InputFileInfo::sizeBytes)),
            )
            // When map files arrive with a POI companion, both groups are listed, and the POI
            // output is described as taken from the original POI files.
            if (sourceSet.hasPoiCompanion) {
                SummaryRow(strings["export.map_output"], sourceSet.mapSources.joinToString { it.name })
                SummaryRow(strings["export.poi_output"], strings("export.original_from", sourceSet.poiSources.joinToString { it.name }))
            }
            // POI-only inputs skip the area, coordinate and content-group rows entirely and show
            // POI metadata instead.
            if (sourceSet.isPoiOnly) {
                SummaryRow(strings["export.source_data"], strings["export.all_poi_categories"])
                SummaryRow(
                    strings["export.source_schema"],
                    sourceSet.poiSources.mapNotNull { it.mapsforgePoiMetadata?.schemaVersion }.distinct().joinToString { "POI v$it" },
                )
                SummaryRow(
                    strings["export.poi_entries"],
                    sourceSet.poiSources.sumOf { it.mapsforgePoiMetadata?.poiCount ?: 0L }.toString(),
                )
            } else {
                SummaryRow(strings["area.selection_areas"], selectedAreas.size.toString())
                // The ratio is clamped to the range 0 to 1. Any ratio above 1 is therefore shown
                // as 100 %.
                SummaryRow(strings["export.selected_area"], formatPercent((selectedArea / sourceArea).toFloat().coerceIn(0f, 1f)))
                SummaryRow(
                    strings["export.coordinates"],
                    "${formatCoordinate(selectionBounds.west)}, ${formatCoordinate(selectionBounds.south)} – " +
                        "${formatCoordinate(selectionBounds.east)}, ${formatCoordinate(selectionBounds.north)}",
                )
                // The content-group count only makes sense when there is map data, so
                // POI-companion-only selections hide it.
                if (sourceSet.hasMapData) {
                    SummaryRow(strings["export.content_groups"], contentSelection.selectedCount().toString())
                }
            }
            Spacer(Modifier.height(18.dp))
            Text(
                strings["export.output_files"],
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Adds one chip per enabled output. The two Mapsforge chips add the metadata
                // version of the chosen format or schema.
                if (exportSelection.mapsforgeMap) SummaryChip("Mapsforge .map v${exportSelection.mapFormatVersion.metadataVersion}")
                if (exportSelection.mapsforgePoi) SummaryChip("Mapsforge .poi v${exportSelection.poiSchemaVersion.metadataVersion}")
                if (exportSelection.filteredPbf) SummaryChip(strings["export.filtered_pbf"])
                if (exportSelection.elevationData) SummaryChip(exportSelection.elevationOutputFormat.displayName)
                if (exportSelection.rasterImage) SummaryChip(strings["content.raster_image_geotiff"])
            }
            // The package checkbox only appears when some chosen output can go into the package.
            // Toggling it copies the selection and changes only mapToolsPackage.
            if (exportSelection.hasMapToolsCompatibleOutput) {
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = exportSelection.mapToolsPackage,
                        onCheckedChange = { enabled ->
                            onExportSelectionChange(exportSelection.copy(mapToolsPackage = enabled))
                        },
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(strings["export.maptools_package"], fontWeight = FontWeight.Medium)
                        Text(
                            strings["export.maptools_package_description"],
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }

        CardContainer(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(strings["export.engine"], fontWeight = FontWeight.SemiBold)
                    Text(
                        text = when (exportState) {
                            ExportUiState.Idle -> strings["export.idle_hint"]
                            is ExportUiState.Running -> exportState.message
                            is ExportUiState.Completed -> strings["export.completed_message"] + "\n" +
                                exportState.outputs.joinToString("\n") { "${it.path.fileName} (${formatFileSize(it.sizeBytes)})" }
                            is ExportUiState.Failed -> strings("export.error", exportState.message)
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (exportState is ExportUiState.Running) {
                        Spacer(Modifier.height(10.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null progress gives an indeterminate bar and no percent text.
                            // Otherwise the bar uses the clamped value, and the label rounds
                            // progress × 100, so 0.456 shows "46 %".
                            if (exportState.progress == null) {
                                LinearProgressIndicator(modifier = Modifier.weight(1f))
                            } else {
                                LinearProgressIndicator(
                                    progress = { exportState.progress.coerceIn(0f, 1f) },
                                    modifier = Modifier.weight(1f),
                                )
                                Text(
                                    text = "${(exportState.progress * 100).roundToInt()} %",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.width(20.dp))
                // While an export runs, Cancel replaces every other action, so Start cannot be
                // pressed a second time during a run.
                if (exportState is ExportUiState.Running) {
                    OutlinedButton(onClick = onCancelExport) {
                        Text(strings["common.cancel"])
                    }
                } else {
                    if (exportState is ExportUiState.Completed) {
                        // Opens the folder of the first output only. The button is left out when
                        // the completed export produced no outputs.
                        exportState.outputs.firstOrNull()?.path?.let { outputPath ->
                            OutlinedButton(onClick = { onOpenContainingDirectory(outputPath) }) {
                                Text(strings["export.output_folder"])
                            }
                            Spacer(Modifier.width(8.dp))
                        }
                    }
                    // Takes the most recent log of a completed or failed export. Idle and Running
                    // have no log button.
                    val logPath = when (exportState) {
                        is ExportUiState.Completed -> exportState.logs.lastOrNull()
                        is ExportUiState.Failed -> exportState.logs.lastOrNull()
                        else -> null
                    }
                    logPath?.let { log ->
                        OutlinedButton(onClick = { onOpenContainingDirectory(log) }) {
                            Text(strings["export.log_folder"])
                        }
                        Spacer(Modifier.width(8.dp))
                    }
                    // Start is shown in Idle, Completed and Failed, so an export can be run again.
                    // It stays disabled until at least one output is selected.
                    Button(
                        onClick = onStartExport,
                        enabled = exportSelection.hasOutput,
                    ) {
                        Text(strings["export.start"])
                    }
                }
            }
        }

        // The data notice appears whenever any map or POI data is among the inputs.
        if (sourceSet.hasMapData || sourceSet.hasPoiData) {
            Text(
                strings["about.map_data"],
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun SummaryRow(label: String, value: String) {
    // SpaceBetween pushes the label to the left edge and the value to the right edge of the
    // full-width row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun SummaryChip(label: String) {
    Surface(
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
        )
    }
}

/**
 * Counts how many of the six content flags are true, so roads and buildings alone give 2.
 */
private fun ContentSelection.selectedCount(): Int = listOf(
    roads,
    pathsAndTrails,
    buildings,
    landAndWater,
    pointsOfInterest,
    sourceMetadata,
).count { selected -> selected }
