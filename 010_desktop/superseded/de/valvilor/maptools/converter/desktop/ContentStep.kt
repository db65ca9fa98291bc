/*
 * Renders the wizard step where the user picks which map layers to keep and which output files to
 * produce, in two side-by-side cards above a footer. Which rows appear depends on the sources
 * available: map, POI and elevation. The composable keeps no selection of its own. It reads both
 * selections from its parameters and reports every change as a modified copy through the two
 * callbacks, so the caller must store and pass back the new value before the screen changes. A few
 * derived flags decide the title, whether at least one map layer is required, and whether the
 * footer lets the user continue.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ElevationOutputFormat
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.MapFormatVersion
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import de.valvilor.maptools.converter.desktop.generated.resources.Res
import de.valvilor.maptools.converter.desktop.generated.resources.content_layers
import de.valvilor.maptools.converter.desktop.generated.resources.export_data
import de.valvilor.maptools.converter.desktop.generated.resources.map_source

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * hasMapSource defaults to true and the other source flags to false. A non-null sourceMapVersion
 * adds a rebuild hint above the layer checkboxes.
 */
@Composable
fun ContentStep(
    contentSelection: ContentSelection,
    exportSelection: ExportSelection,
    rawPbfOutputAvailable: Boolean,
    hasMapSource: Boolean = true,
    hasPoiSource: Boolean = false,
    hasElevationSource: Boolean = false,
    hasPoiCompanion: Boolean = false,
    sourceMapVersion: Int? = null,
    onContentSelectionChange: (ContentSelection) -> Unit,
    onExportSelectionChange: (ExportSelection) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit
) {
    val strings = LocalAppStrings.current
    // True only for a POI source with neither map nor elevation data, e.g. (false, true, false).
    // It swaps the page title and subtitle for the POI schema texts.
    val poiOnlySource = !hasMapSource && hasPoiSource && !hasElevationSource
    // The POI output row is offered when either a map or a POI source can feed it.
    val poiAvailable = hasMapSource || hasPoiSource
    // POI output is built from the map content unless a separate POI source is given.
    val poiNeedsMapContent = !hasPoiSource
    // Because && binds tighter than ||, the POI output counts only when there is no separate POI
    // source. Example: a map source with only mapsforgePoi ticked and hasPoiSource true gives
    // false, so no layer is required. Without the POI source the same choice gives true.
    val needsMapContent = hasMapSource && (exportSelection.mapsforgeMap ||
        exportSelection.filteredPbf ||
        exportSelection.mapsforgePoi && poiNeedsMapContent)
    // The footer status checks the layer requirement before the output requirement, so a missing
    // layer is reported even when no output is chosen. Next is enabled by the same two conditions,
    // so the button and the status always agree.
    ScrollableWorkflowPage(
        footer = {
            WorkflowFooter(
                status = when {
                    needsMapContent && !contentSelection.hasContent -> strings.get("content.status_content")
                    !exportSelection.hasOutput -> strings.get("content.status_output")
                    else -> strings.get("content.status_ready")
                },
                onBack = onBack,
                onNext = onNext,
                nextLabel = strings.get("content.next_export"),
                nextEnabled = (!needsMapContent || contentSelection.hasContent) && exportSelection.hasOutput
            )
        }
    ) {
        ScreenTitle(
            title = if (poiOnlySource) strings.get("content.poi_schema") else strings.get("step.content"),
            subtitle = if (poiOnlySource) {
                strings.get("content.poi_description")
            } else {
                strings.get("content.description")
            }
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top
        ) {
            CardContainer(modifier = Modifier.weight(1f)) {
                Text(strings.get("content.source_data"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(12.dp))
                // Unlike poiOnlySource, this condition ignores the elevation source, so the POI
                // hints also appear when elevation data comes along without a map.
                if (!hasMapSource && hasPoiSource) {
                    Text(
                        text = strings.get("content.poi_only_hint"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = strings.get("content.poi_conversion_hint"),
                        fontWeight = FontWeight.Medium
                    )
                }
                if (hasElevationSource) {
                    // The spacer is added only when no map source is present or a POI source is
                    // present.
                    if (!hasMapSource || hasPoiSource) {
                        Spacer(Modifier.height(12.dp))
                    }
                    Text(
                        text = strings.get("content.elevation_source_hint"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The layer checkboxes exist only for a map source. With POI or elevation data
                // alone, this card shows hints and nothing to tick.
                if (hasMapSource) {
                    if (hasPoiCompanion) {
                        Text(
                            text = strings.get("content.companion_sources_hint"),
                            color = MaterialTheme.colorScheme.tertiary,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    // The version is passed as a formatting argument through the strings(...) call
                    // form instead of get, so the hint can include the number.
                    if (sourceMapVersion != null) {
                        Text(
                            text = strings("content.map_rebuild_hint", sourceMapVersion),
                            color = MaterialTheme.colorScheme.tertiary,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    // Each layer row reports a copy of the selection with one field flipped.
                    // Rendering never changes contentSelection directly.
                    SelectionRow(strings.get("content.roads"), contentSelection.roads) { onContentSelectionChange(contentSelection.copy(roads = it)) }
                    SelectionRow(strings.get("content.paths"), contentSelection.pathsAndTrails) { onContentSelectionChange(contentSelection.copy(pathsAndTrails = it)) }
                    SelectionRow(strings.get("content.buildings"), contentSelection.buildings) { onContentSelectionChange(contentSelection.copy(buildings = it)) }
                    SelectionRow(strings.get("content.land_water"), contentSelection.landAndWater) { onContentSelectionChange(contentSelection.copy(landAndWater = it)) }
                    SelectionRow(strings.get("content.poi"), contentSelection.pointsOfInterest) {
                        onContentSelectionChange(contentSelection.copy(pointsOfInterest = it))
                        // Unticking the POI layer also clears the POI export when that export
                        // would depend on map content. The two callbacks fire in this order, and
                        // ticking the layer again does not restore the export.
                        if (!it && exportSelection.mapsforgePoi && !hasPoiSource) {
                            onExportSelectionChange(exportSelection.copy(mapsforgePoi = false))
                        }
                    }
                    SelectionRow(strings.get("content.metadata"), contentSelection.sourceMetadata) { onContentSelectionChange(contentSelection.copy(sourceMetadata = it)) }
                }
            }
            CardContainer(modifier = Modifier.weight(1f)) {
                Text(strings.get("content.output_formats"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(12.dp))
                if (hasMapSource) {
                    OutputRow(Res.drawable.map_source, strings.get("content.mapsforge_map"), strings.get("content.map_description"), exportSelection.mapsforgeMap) { onExportSelectionChange(exportSelection.copy(mapsforgeMap = it)) }
                }
                // The version choices appear only while map output is ticked. When the row is
                // unticked, the stored mapFormatVersion is kept, just hidden.
                if (hasMapSource && exportSelection.mapsforgeMap) {
                    Spacer(Modifier.height(4.dp))
                    FormatVersionRow(
                        title = strings.get("content.map_v5"),
                        description = strings.get("content.map_v5_description"),
                        selected = exportSelection.mapFormatVersion == MapFormatVersion.V5,
                        onSelect = { onExportSelectionChange(exportSelection.copy(mapFormatVersion = MapFormatVersion.V5)) }
                    )
                    FormatVersionRow(
                        title = strings.get("content.map_v4"),
                        description = strings.get("content.map_v4_description"),
                        selected = exportSelection.mapFormatVersion == MapFormatVersion.V4,
                        onSelect = { onExportSelectionChange(exportSelection.copy(mapFormatVersion = MapFormatVersion.V4)) }
                    )
                }
                if (poiAvailable) {
                    // The row is usable only when POI data can come from the layer or a separate
                    // source. When it is disabled, it is drawn unchecked even if
                    // exportSelection.mapsforgePoi is still true, e.g. with no POI source and the
                    // POI layer off.
                    OutputRow(
                        icon = Res.drawable.content_layers,
                        title = strings.get("content.mapsforge_poi"),
                        description = if (hasPoiSource) {
                            strings.get("content.poi_companion_description")
                        } else {
                            strings.get("content.poi_description_output")
                        },
                        checked = exportSelection.mapsforgePoi && (contentSelection.pointsOfInterest || hasPoiSource),
                        enabled = contentSelection.pointsOfInterest || hasPoiSource
                    ) {
                        onExportSelectionChange(exportSelection.copy(mapsforgePoi = it))
                    }
                }
                // Repeats the displayed checked condition, so the schema radios show only while
                // the POI row is actually drawn ticked.
                if (poiAvailable && exportSelection.mapsforgePoi && (contentSelection.pointsOfInterest || hasPoiSource)) {
                    Spacer(Modifier.height(4.dp))
                    FormatVersionRow(
                        title = strings.get("content.poi_v3"),
                        description = strings.get("content.poi_v3_description"),
                        selected = exportSelection.poiSchemaVersion == PoiSchemaVersion.V3,
                        onSelect = { onExportSelectionChange(exportSelection.copy(poiSchemaVersion = PoiSchemaVersion.V3)) }
                    )
                    FormatVersionRow(
                        title = strings.get("content.poi_v4"),
                        description = strings.get("content.poi_v4_description"),
                        selected = exportSelection.poiSchemaVersion == PoiSchemaVersion.V4,
                        onSelect = { onExportSelectionChange(exportSelection.copy(poiSchemaVersion = PoiSchemaVersion.V4)) }
                    )
                }
                if (hasMapSource) {
                    // The PBF row is always listed for a map source, but it is checked and
                    // clickable only when rawPbfOutputAvailable. A stored filteredPbf of true is
                    // drawn unchecked while raw output is unavailable.
                    OutputRow(
                        icon = Res.drawable.export_data,
                        title = strings.get("content.filtered_pbf"),
                        description = if (rawPbfOutputAvailable) {
                            strings.get("content.pbf_available")
                        } else {
                            strings.get("content.pbf_unavailable")
                        },
                        checked = exportSelection.filteredPbf && rawPbfOutputAvailable,
                        enabled = rawPbfOutputAvailable
                    ) { onExportSelectionChange(exportSelection.copy(filteredPbf = it)) }
                }
                // Elevation output is independent of the layer selection, so it has no enabled
                // condition and no effect on needsMapContent.
                if (hasElevationSource) {
                    OutputRow(
                        icon = Res.drawable.export_data,
                        title = strings.get("content.elevation_data"),
                        description = strings.get("content.elevation_description"),
                        checked = exportSelection.elevationData
                    ) { onExportSelectionChange(exportSelection.copy(elevationData = it)) }
                    if (exportSelection.elevationData) {
                        // One radio is drawn per enum entry, in declaration order. The when has no
                        // else branch, so a new ElevationOutputFormat entry fails compilation
                        // until it gets a description string here.
                        ElevationOutputFormat.entries.forEach { format ->
                            val description = when (format) {
                                ElevationOutputFormat.GEOTIFF -> strings.get("content.elevation_geotiff")
                                ElevationOutputFormat.ESRI_ASCII_GRID -> strings.get("content.elevation_ascii")
                                ElevationOutputFormat.SRTM_HGT -> strings.get("content.elevation_hgt")
                                ElevationOutputFormat.DTED -> strings.get("content.elevation_dted")
                            }
                            FormatVersionRow(
                                title = format.displayName,
                                description = description,
                                selected = exportSelection.elevationOutputFormat == format,
                                onSelect = {
                                    onExportSelectionChange(
                                        exportSelection.copy(elevationOutputFormat = format)
                                    )
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one radio choice with a title and a smaller description. The 48dp start padding places it
 * under its parent output row. Only one choice is selected because each caller compares against a
 * single stored enum value.
 */
@Composable
private fun FormatVersionRow(
    title: String,
    description: String,
    selected: Boolean,
    onSelect: () -> Unit
) {
    Row(
        modifier = Modifier.padding(start = 48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Column {
            Text(title, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A checkbox with a label. The label Text is not clickable, so only the box itself toggles the
 * value.
 */
@Composable
private fun SelectionRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Spacer(Modifier.width(8.dp))
        Text(title)
    }
}

/**
 * Draws one output choice: a checkbox, a 38dp icon, and a title with a description. enabled
 * defaults to true, and a disabled checkbox ignores clicks, so callers must pass a checked value
 * that matches. The icon has no content description.
 */
@Composable
private fun OutputRow(
    icon: DrawableResource,
    title: String,
    description: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, enabled = enabled, onCheckedChange = onCheckedChange)
        Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(38.dp))
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, fontWeight = FontWeight.Medium)
            Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
