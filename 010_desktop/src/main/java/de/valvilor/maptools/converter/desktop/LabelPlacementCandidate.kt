/*
 * Pairs a label index with a candidate Compose Offset and an importance value.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.ui.geometry.Offset

data class LabelPlacementCandidate(
    val labelIndex: Int,
    val position: Offset,
    val importance: Int,
)
