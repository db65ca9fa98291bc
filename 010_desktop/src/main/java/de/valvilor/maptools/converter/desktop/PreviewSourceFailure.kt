/*
 * Pairs an input file's details with the exception recorded for it.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.InputFileInfo

internal data class PreviewSourceFailure(
    val source: InputFileInfo,
    val exception: Exception,
)
