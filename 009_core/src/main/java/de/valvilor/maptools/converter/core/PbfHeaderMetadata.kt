/*
 * Carries header values: bounds, feature lists, and optional program and source strings.
 */
package de.valvilor.maptools.converter.core

data class PbfHeaderMetadata(
    val bounds: GeoBounds?,
    val requiredFeatures: List<String>,
    val optionalFeatures: List<String>,
    val writingProgram: String?,
    val source: String?,
)
