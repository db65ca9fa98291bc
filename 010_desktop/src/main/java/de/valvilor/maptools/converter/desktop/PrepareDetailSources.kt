/*
 * Builds detail preview sources through PreviewDetailCache, writing each status message into
 * detailStatus inside a mutable snapshot and treating a non-null, inactive parentJob as
 * cancellation, so a null job never cancels.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot

import de.valvilor.maptools.converter.core.InputFileInfo

import kotlinx.coroutines.Job

internal fun prepareDetailSources(
    currentInputs: List<InputFileInfo>,
    strings: AppStrings,
    detailStatus: MutableState<String?>,
    parentJob: Job?,
): List<PreviewDetailSource> = PreviewDetailCache.prepare(
    inputs = currentInputs,
    strings = strings,
    onStatus = { message -> Snapshot.withMutableSnapshot { detailStatus.value = message } },
    isCancelled = { parentJob?.isActive == false },
)
