/*
 * Success variant of CreateIssueResponse, decoded when the JSON "type" field equals "success".
 */
package com.pelvevan.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("success")
data class CreateIssueSuccess(
    override val message: String,
): CreateIssueResponse
