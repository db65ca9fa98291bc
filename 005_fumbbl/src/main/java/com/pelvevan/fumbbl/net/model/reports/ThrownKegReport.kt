package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fumbbl Json Snippet:
 * ```
 * {
 *     "reportId": "thrownKeg"
 * }
 * ```
 */
@Serializable
@SerialName("thrownKeg")
data class ThrownKegReport(
    override val reportId: ReportId = ReportId.THROWN_KEG
) : Report
