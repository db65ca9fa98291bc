/*
 * Pairs one estimate per selected area with a single total estimate.
 */
package de.valvilor.maptools.converter.desktop

internal data class SelectionEstimateSummary(
    val areas: List<SelectionEstimate>,
    val total: SelectionEstimate,
)
