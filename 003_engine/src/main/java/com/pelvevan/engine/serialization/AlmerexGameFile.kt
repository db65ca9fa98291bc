package com.pelvevan.engine.serialization

import kotlinx.serialization.Serializable

/**
 * Class representing a data format that can fully recreate a PelveVan game
 * in its entirety.
 */
@Serializable
public data class AlmerexGameFile(
    val metadata: AlmerexMetaData,
    val configuration: AlmerexConfiguration,
    val game: AlmerexGameData,
    val debugInfo: AlmerexDebugInfo? = null
)
