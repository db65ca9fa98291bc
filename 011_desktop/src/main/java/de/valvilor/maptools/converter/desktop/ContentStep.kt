/*
 * Builds the content step of a desktop conversion workflow as a scrollable page with two
 * side-by-side cards: source hints with map-layer checkboxes on the left, and output formats with
 * nested version choices on the right. ContentStep keeps no state of its own. It reads
 * ContentSelection and ExportSelection and reports every edit as a modified copy through the two
 * change callbacks, so the caller must pass the new values back before anything on screen changes.
 * Flags derived at the top decide which rows appear, which rows are disabled, and whether the
 * footer lets the user continue. Three private helpers draw the checkbox, output and indented
 * radio rows.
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
 * Source flags default to a plain map-only input. A null sourceMapVersion hides the rebuild hint.
 * rawPbfOutputAvailable controls both the filtered PBF row and whether that output counts toward
 * needing map content.
 */
@Composable
fun ContentStep(
    contentSelection: ContentSelection,
    exportSelection: ExportSelection,
    rawPbfOutputAvailable: Boolean,
    hasMapSource: Boolean = true,
    hasPoiSource: Boolean = false,
    hasElevationSource: Boolean = false,
    hasRasterImageSource: Boolean = false,
    hasPoiCompanion: Boolean = false,
    sourceMapVersion: Int? = null,
    onContentSelectionChange: (ContentSelection) -> Unit,
    onExportSelectionChange: (ExportSelection) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit
) {
    val strings = LocalAppStrings.current
    // Only a lone POI source makes this true. For example, hasMapSource=false and
    // hasPoiSource=true with no elevation or raster gives true, while adding an elevation source
    // turns it false and the generic title and description return.
    val isPoiOnlySource = !hasMapSource && hasPoiSource && !hasElevationSource && !hasRasterImageSource
    // A POI output can be produced either from the map's own POI layer or from a separate POI
    // source.
    val poiOutputAvailable = hasMapSource || hasPoiSource
    // Without a dedicated POI source, the POI export has to take its points from the map content
    // layers.
    val poiUsesMapContent = !hasPoiSource
    // Map content is required only when a map source exists and an enabled output consumes it;
    // since && binds tighter than ||, each output term is grouped with its own condition. For
    // example, a map source with only elevation export checked gives false, so an empty layer
    // selection does not block the next button. Filtered PBF counts only when raw PBF output is
    // available.
    val needsMapContent = hasMapSource && (
        exportSelection.mapsforgeMap ||
            exportSelection.filteredPbf && rawPbfOutputAvailable ||
            exportSelection.mapsforgePoi && poiUsesMapContent
        )

    ScrollableWorkflowPage(
        footer = {
            WorkflowFooter(
                message = if (needsMapContent && !contentSelection.hasContent) {
                    strings.get("content.status_content")
                } else if (!exportSelection.hasOutput) {
                    strings.get("content.status_output")
                } else {
                    strings.get("content.status_ready")
                },
                onBack = onBack,
                onNext = onNext,
                nextLabel = strings.get("content.next_export"),
                enabled = (!needsMapContent || contentSelection.hasContent) && exportSelection.hasOutput
            )
        }
    ) {
        // A POI-only source has no map layers to pick, so the page is retitled around the POI
        // schema instead.
        ScreenTitle(
            if (isPoiOnlySource) strings.get("content.poi_schema") else strings.get("step.content"),
            if (isPoiOnlySource) {
                strings.get("content.poi_description")
            } else {
                strings.get("content.description")
            }
        )

        // Both cards get weight 1f, so they split the width equally and align at their tops.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top
        ) {
            CardContainer(modifier = Modifier.weight(1f)) {
                Text(strings.get("content.source_data"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(12.dp))
                // This hint is shown whenever a POI source is present without a map, even if
                // elevation or raster sources are also loaded.
                if (!hasMapSource && hasPoiSource) {
                    Text(
                        strings.get("content.poi_only_hint"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(strings.get("content.poi_conversion_hint"), fontWeight = FontWeight.Medium)
                }
                if (hasElevationSource) {
                    if (!hasMapSource || hasPoiSource) Spacer(Modifier.height(12.dp))
                    Text(
                        strings.get("content.elevation_source_hint"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (hasRasterImageSource) {
                    if (!hasMapSource || hasPoiSource || hasElevationSource) Spacer(Modifier.height(12.dp))
                    Text(
                        strings.get("content.raster_image_source_hint"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The content checkboxes exist only for a map source. Each one sends a copy of the
                // selection with a single field replaced.
                if (hasMapSource) {
                    if (hasPoiCompanion) {
                        Text(
                            strings.get("content.companion_sources_hint"),
                            color = MaterialTheme.colorScheme.tertiary,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    // The source map version is passed into the localized text through
                    // strings.invoke as a formatting argument.
                    if (sourceMapVersion != null) {
                        Text(
                            strings.invoke("content.map_rebuild_hint", sourceMapVersion),
                            color = MaterialTheme.colorScheme.tertiary,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    SelectionRow(strings.get("content.roads"), contentSelection.roads) { onContentSelectionChange(contentSelection.copy(roads = it)) }
                    SelectionRow(strings.get("content.paths"), contentSelection.pathsAndTrails) { onContentSelectionChange(contentSelection.copy(pathsAndTrails = it)) }
                    SelectionRow(strings.get("content.buildings"), contentSelection.buildings) { onContentSelectionChange(contentSelection.copy(buildings = it)) }
                    SelectionRow(strings.get("content.land_water"), contentSelection.landAndWater) { onContentSelectionChange(contentSelection.copy(landAndWater = it)) }
                    SelectionRow(strings.get("content.poi"), contentSelection.pointsOfInterest) {
                        onContentSelectionChange(contentSelection.copy(pointsOfInterest = it))
                        // Without a separate POI source the POI export depends on map POIs, so drop it too
                        if (!it && exportSelection.mapsforgePoi && !hasPoiSource) {
                            // This copy is built from the exportSelection of the current
                            // composition, so a single click sends two separate updates to the
                            // caller: content first, then export.
                            onExportSelectionChange(exportSelection.copy(mapsforgePoi = false))
                        }
                    }
                    SelectionRow(strings.get("content.metadata"), contentSelection.sourceMetadata) { onContentSelectionChange(contentSelection.copy(sourceMetadata = it)) }
                }
            }

            CardContainer(modifier = Modifier.weight(1f)) {
                Text(strings.get("content.output_formats"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(12.dp))
                if (hasMapSource) {
                    OutputRow(
                        icon = Res.drawable.map_source,
                        title = strings.get("content.mapsforge_map"),
                        description = strings.get("content.map_description"),
                        checked = exportSelection.mapsforgeMap,
                        onCheckedChange = { onExportSelectionChange(exportSelection.copy(mapsforgeMap = it)) }
                    )
                }
                // The version radios are hidden while the map output is unchecked, but the chosen
                // mapFormatVersion stays in exportSelection and reappears when the output is
                // checked again.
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
                if (poiOutputAvailable) {
                    OutputRow(
                        icon = Res.drawable.content_layers,
                        title = strings.get("content.mapsforge_poi"),
                        description = if (hasPoiSource) {
                            strings.get("content.poi_companion_description")
                        } else {
                            strings.get("content.poi_description_output")
                        },
                        checked = exportSelection.mapsforgePoi && (contentSelection.pointsOfInterest || hasPoiSource),
                        enabled = contentSelection.pointsOfInterest || hasPoiSource,
                        onCheckedChange = { onExportSelectionChange(exportSelection.copy(mapsforgePoi = it)) }
                    )
                }
                // This uses the same condition as the checked state above, so the POI schema
                // radios appear only while the POI output actually shows as checked.
                if (poiOutputAvailable && exportSelection.mapsforgePoi &&
                    (contentSelection.pointsOfInterest || hasPoiSource)
                ) {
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
                // When raw PBF output is unavailable, the row is disabled and shows unchecked, but
                // the filteredPbf flag is kept. needsMapContent ignores that flag in the same
                // case.
                if (hasMapSource) {
                    OutputRow(
                        icon = Res.drawable.export_data,
                        title = strings.get("content.filtered_pbf"),
                        description = if (rawPbfOutputAvailable) strings.get("content.pbf_available") else strings.get("content.pbf_unavailable"),
                        checked = exportSelection.filteredPbf && rawPbfOutputAvailable,
                        enabled = rawPbfOutputAvailable,
                        onCheckedChange = { onExportSelectionChange(exportSelection.copy(filteredPbf = it)) }
                    )
                }
                if (hasElevationSource) {
                    OutputRow(
                        icon = Res.drawable.export_data,
                        title = strings.get("content.elevation_data"),
                        description = strings.get("content.elevation_description"),
                        checked = exportSelection.elevationData,
                        onCheckedChange = { onExportSelectionChange(exportSelection.copy(elevationData = it)) }
                    )
                    if (exportSelection.elevationData) {
                        // One radio is drawn per ElevationOutputFormat entry. Because the when
                        // below is an exhaustive expression over the enum without an else branch,
                        // adding an entry will not compile until a description is mapped for it.
                        ElevationOutputFormat.entries.forEach { format ->
                            FormatVersionRow(
                                title = format.displayName,
                                description = when (format) {
                                    ElevationOutputFormat.GEOTIFF -> strings.get("content.elevation_geotiff")
                                    ElevationOutputFormat.ESRI_ASCII_GRID -> strings.get("content.elevation_ascii")
                                    ElevationOutputFormat.SRTM_HGT -> strings.get("content.elevation_hgt")
                                    ElevationOutputFormat.DTED -> strings.get("content.elevation_dted")
                                },
                                selected = exportSelection.elevationOutputFormat == format,
                                onSelect = { onExportSelectionChange(exportSelection.copy(elevationOutputFormat = format)) }
                            )
                        }
                    }
                }
                // The raster output has no sub-options, so only its checkbox row is shown.
                if (hasRasterImageSource) {
                    OutputRow(
                        icon = Res.drawable.export_data,
                        title = strings.get("content.raster_image"),
                        description = strings.get("content.raster_image_description"),
                        checked = exportSelection.rasterImage,
                        onCheckedChange = { onExportSelectionChange(exportSelection.copy(rasterImage = it)) }
                    )
                }
            }
        }
    }
}

/**
 * Shows an indented radio choice under an output row; the 48dp start padding lines it up beneath
 * the parent's checkbox. Clicking only calls onSelect, so the row cannot deselect itself, and
 * exclusivity comes from the caller comparing one stored value against each option.
 */
@Composable
private fun FormatVersionRow(title: String, description: String, selected: Boolean, onSelect: () -> Unit) {
    Row(modifier = Modifier.padding(start = 48.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onSelect)
        Column {
            Text(title, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            Text(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Shows a plain checkbox with a label. The caller's lambda receives the new checked value and must
 * send an updated selection upward for the box to change.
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
 * Shows an output choice as a checkbox, a 38dp decorative icon with no content description, and a
 * title with a smaller description. It is enabled by default, and when disabled the checkbox
 * rejects clicks while the checked value supplied by the caller is still displayed.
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
        Checkbox(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(38.dp))
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, fontWeight = FontWeight.Medium)
            Text(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
