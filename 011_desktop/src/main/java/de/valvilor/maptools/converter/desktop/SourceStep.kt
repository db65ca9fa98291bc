/*
 * Draws the source-selection step of a desktop conversion workflow in Compose: a header that sums
 * up the chosen inputs, rejected files and portable storage space, a scrolling list of accepted
 * inputs with metadata for each format, and buttons to add files or archives. SourceStep keeps no
 * state of its own apart from the scroll position. Every list and status comes in as a parameter,
 * and every click is passed up through a callback, so the caller must supply updated lists before
 * removals or GeoTIFF role changes show on screen. RejectedInputCard draws one rejected file, and
 * formatRasterValue shortens whole-number doubles in the no-data text. Moving on is possible only
 * once at least one input exists.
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
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource

import de.valvilor.maptools.converter.core.GeoTiffRoleSelection
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.desktop.generated.resources.Res
import de.valvilor.maptools.converter.desktop.generated.resources.map_source

/**
 * Builds the whole step from its parameters, top to bottom: title, a card that takes the spare
 * height, an optional whole-file button, and the workflow footer. The header and footer both
 * branch on inputFiles.size being zero, one or more, so a change to that grouping must be made in
 * both places.
 */
@Composable
fun SourceStep(
    inputFiles: List<InputFileInfo>,
    inputErrors: List<InputFileRejection>,
    portableStorageStatus: PortableStorageStatus,
    onChooseInputs: () -> Unit,
    onChooseArchive: () -> Unit,
    onRemoveInput: (InputFileInfo) -> Unit,
    onGeoTiffRoleChange: (InputFileInfo, GeoTiffRoleSelection) -> Unit,
    onNext: () -> Unit,
    onConvertWholeFile: () -> Unit
) {
    // Text comes in two forms: get(key) for fixed text, and the call form with arguments for
    // messages that insert counts, sizes or paths.
    val strings = LocalAppStrings.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        ScreenTitle(strings.get("step.source"), strings.get("source.description_all"))

        // The weight makes the card fill whatever height the title, the optional whole-file button
        // and the footer leave. The weight and align calls inside it only compile if its content
        // is laid out as a column.
        CardContainer(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(Res.drawable.map_source),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp)
                )
                Spacer(Modifier.width(18.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = when (inputFiles.size) {
                            0 -> strings.get("source.none")
                            // The checks run in order: POI first, then elevation, then raster
                            // image. A format that reported both isElevationData and
                            // isRasterImageData would get the elevation text.
                            1 -> if (inputFiles.single().format == InputFormat.MAPSFORGE_POI) {
                                strings.get("source.one_poi")
                            } else if (inputFiles.single().format.isElevationData) {
                                strings.get("source.one_elevation")
                            } else if (inputFiles.single().format.isRasterImageData) {
                                strings.get("source.one_raster_image")
                            } else {
                                strings.get("source.one_map")
                            }
                            else -> strings("source.status_multiple", inputFiles.size)
                        },
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // With no inputs the header lists the supported formats. Otherwise it shows
                    // the combined size; for example, files of 1,000 and 2,500 bytes pass 3,500 to
                    // formatFileSize.
                    if (inputFiles.isEmpty()) {
                        Text(strings.get("source.supported_all"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(
                            strings.get("source.supported_archives"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    } else {
                        Text(
                            strings("source.total_size", formatFileSize(inputFiles.sumOf { it.sizeBytes })),
                            color = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            strings.get("source.more_hint"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                    // The header gives only a count of rejected files; each rejection is shown in
                    // detail in the scrolling list below.
                    if (inputErrors.isNotEmpty()) {
                        Text(
                            text = if (inputErrors.size == 1) {
                                strings.get("source.rejected_one")
                            } else {
                                strings("source.rejected_many", inputErrors.size)
                            },
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // The storage directory and free space are always shown, even with an empty
                    // selection.
                    Text(
                        text = strings("source.portable_storage", portableStorageStatus.directory),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                    Text(
                        text = strings("source.free_storage", formatFileSize(portableStorageStatus.usableBytes)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                    // The low-space warning needs at least one input, so an empty selection never
                    // shows it, whatever hasEnoughSpace says.
                    if (inputFiles.isNotEmpty() && !portableStorageStatus.hasEnoughSpace) {
                        Text(
                            text = strings("source.low_storage", formatFileSize(portableStorageStatus.requiredBytes)),
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // This weighted, scrolling column takes the card height left after the header row and
            // the button row, so a long list scrolls inside the card and does not push the add
            // buttons off screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Rejected files are listed before the accepted ones, under an error heading, with
                // a small gap after them.
                if (inputErrors.isNotEmpty()) {
                    Text(
                        strings.get("source.not_added"),
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.SemiBold
                    )
                    inputErrors.forEach { error ->
                        RejectedInputCard(error)
                    }
                    Spacer(Modifier.height(6.dp))
                }

                // One row per accepted input. Each metadata block below appears only when its
                // field is non-null, and none of them excludes the others.
                inputFiles.forEach { input ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top
                        ) {
                            Text(input.name, fontWeight = FontWeight.SemiBold)
                            Text(
                                "${input.format.displayName} · ${formatFileSize(input.sizeBytes)}",
                                color = MaterialTheme.colorScheme.primary
                            )
                            // Bounds are printed as west/south to east/north, so the lower-left
                            // corner comes before the upper-right one.
                            input.bounds?.let { bounds ->
                                Text(
                                    "${formatCoordinate(bounds.west)} / ${formatCoordinate(bounds.south)} ${strings.get("source.to")} ${formatCoordinate(bounds.east)} / ${formatCoordinate(bounds.north)}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp
                                )
                            }
                            input.mapsforgeMetadata?.let { metadata ->
                                Text(
                                    strings(
                                        "source.map_metadata",
                                        metadata.fileVersion,
                                        metadata.zoomLevelMin,
                                        metadata.zoomLevelMax
                                    ),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp
                                )
                            }
                            input.mapsforgePoiMetadata?.let { metadata ->
                                Text(
                                    strings(
                                        "source.poi_metadata",
                                        metadata.schemaVersion,
                                        metadata.poiCount
                                    ),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp
                                )
                            }
                            input.elevationMetadata?.let { metadata ->
                                Text(
                                    buildString {
                                        // String.format uses the default locale, so resolution
                                        // 12.345 shows as "12.3" or "12,3" depending on the
                                        // system's decimal separator.
                                        append("${metadata.width} × ${metadata.height}")
                                        metadata.resolutionMeters?.let { append(" · ${String.format("%.1f", it)} m") }
                                        metadata.coordinateReferenceSystem?.let { append(" · $it") }
                                    },
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp
                                )
                                // The no-data correction is drawn in the tertiary colour. Each
                                // extra value goes through formatRasterValue, so -9999.0 is shown
                                // as "-9999".
                                metadata.noDataCorrection?.let { correction ->
                                    Text(
                                        strings(
                                            "source.nodata_correction",
                                            correction.additionalNoDataValues.joinToString(", ") { it.formatRasterValue() },
                                            correction.matchingSamples,
                                            correction.inspectedSamples,
                                            correction.metadataMinimum.formatRasterValue(),
                                            correction.metadataMaximum.formatRasterValue()
                                        ),
                                        color = MaterialTheme.colorScheme.tertiary,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                            input.rasterImageMetadata?.let { metadata ->
                                Text(
                                    buildString {
                                        append(
                                            "${metadata.width} × ${metadata.height} · ${metadata.bandCount} ${strings.get("source.image_bands")}"
                                        )
                                        metadata.resolutionMeters?.let {
                                            // Raster resolution keeps two decimals where elevation
                                            // keeps one. The coordinate reference system is
                                            // appended with no null check here, unlike the
                                            // optional one in the elevation line.
                                            append(" · ${String.format("%.2f", it)} m")
                                        }
                                        append(" · ${metadata.coordinateReferenceSystem}")
                                    },
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp
                                )
                            }
                            // The role chooser appears only for inputs whose geoTiffRoleSelection
                            // is non-null. It offers every GeoTiffRoleSelection entry as a radio
                            // button.
                            input.geoTiffRoleSelection?.let { selectedRole ->
                                Text(
                                    strings.get("source.geotiff_role"),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    GeoTiffRoleSelection.entries.forEach { role ->
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // The button shows selectedRole from the input itself.
                                            // Clicking only calls back, so the selection moves
                                            // only after the caller supplies an updated
                                            // InputFileInfo.
                                            RadioButton(
                                                selected = selectedRole == role,
                                                onClick = { onGeoTiffRoleChange(input, role) }
                                            )
                                            Text(
                                                when (role) {
                                                    GeoTiffRoleSelection.AUTO ->
                                                        strings.get("source.geotiff_auto")
                                                    GeoTiffRoleSelection.ELEVATION ->
                                                        strings.get("source.geotiff_elevation")
                                                    GeoTiffRoleSelection.ORTHOPHOTO ->
                                                        strings.get("source.geotiff_orthophoto")
                                                },
                                                fontSize = 12.sp
                                            )
                                        }
                                    }
                                }
                            }
                            Text(
                                input.path,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        // Removal is left entirely to the caller; this row stays visible until
                        // inputFiles no longer contains the input.
                        OutlinedButton(
                            onClick = { onRemoveInput(input) }
                        ) {
                            Text(strings.get("common.remove"))
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // Aligned to the card's end edge. Both buttons open a file choice through the caller,
            // one for archives and one for plain inputs.
            Row(
                modifier = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(onClick = onChooseArchive) {
                    Text(strings.get("source.add_archive"))
                }
                Button(onClick = onChooseInputs) {
                    Text(
                        strings.get(
                            if (inputFiles.isEmpty()) "source.choose_first" else "source.add_more"
                        )
                    )
                }
            }
        }

        // Converting the whole file is offered only when exactly one input is selected.
        if (inputFiles.size == 1) {
            OutlinedButton(
                onClick = onConvertWholeFile,
                modifier = Modifier.align(Alignment.End)
            ) {
                Text(strings.get("source.convert_whole"))
            }
        }

        // The footer's next button is disabled until there is at least one input. Its message
        // follows the same zero, one or more split as the header.
        WorkflowFooter(
            message = when (inputFiles.size) {
                0 -> strings.get("source.status_choose")
                1 -> strings.get("source.status_ready")
                else -> strings("source.status_multiple", inputFiles.size)
            },
            onNext = onNext,
            nextLabel = strings.get("source.next_area"),
            enabled = inputFiles.isNotEmpty()
        )
    }
}

// Finite whole numbers are shown without a fractional part.
private fun Double.formatRasterValue(): String {
    // The isFinite guard keeps NaN, which toLong turns into 0, and the infinities, which clamp to
    // Long limits, on the plain toString path. Examples: 3.0 gives "3", 3.5 gives "3.5", and 1e20
    // fails the round trip because the Long limit converts back to a smaller double, so it prints
    // "1.0E20". -0.0 equals 0.0, so it prints "0".
    return if (isFinite() && this == toLong().toDouble()) {
        toLong().toString()
    } else {
        toString()
    }
}

/**
 * Shows one rejected input on an error-container surface that fills the list width.
 */
@Composable
private fun RejectedInputCard(rejection: InputFileRejection) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer
    ) {
        // File name in bold, then the rejection reason, then the full path in the smallest type.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(rejection.fileName, fontWeight = FontWeight.Bold)
            Text(rejection.reason, fontSize = 12.sp)
            Text(rejection.path, fontSize = 11.sp)
        }
    }
}
