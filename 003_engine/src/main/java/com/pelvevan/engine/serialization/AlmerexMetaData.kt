package com.pelvevan.engine.serialization

import kotlinx.serialization.Serializable

/**
 * Shared by team and roster files to record their format version.
 */
@Serializable
data class AlmerexMetaData(
    val fileFormat: Int // Internal format version. Not App Version
)
