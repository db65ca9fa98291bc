/*
 * Failure variant of CreateIssueResponse, decoded when the JSON "type" field is "error".
 */
package com.pelvevan.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("error")
data class CreateIssueError(
    override val message: String,
) : CreateIssueResponse
