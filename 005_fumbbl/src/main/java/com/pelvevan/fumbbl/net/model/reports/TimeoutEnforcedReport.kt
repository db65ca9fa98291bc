package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fumbbl Json Snippet:
 * ```
 * {
 *     "reportId": "timeoutEnforced"
 * }
 * ```
 */
@Serializable
@SerialName("timeoutEnforced")
data class TimeoutEnforcedReport(
    override val reportId: ReportId = ReportId.TIMEOUT_ENFORCED
) : Report
