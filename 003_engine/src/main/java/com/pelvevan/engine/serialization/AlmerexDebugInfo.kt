package com.pelvevan.engine.serialization

import kotlinx.serialization.Serializable

/**
 * Class outlining all the relevant debug information when reporting for an
 * error in the client.
 */
@Serializable
data class AlmerexDebugInfo(
    val platform: String,
    val client: String,
    val gitCommit: String,
    val errorList: List<String>
)
