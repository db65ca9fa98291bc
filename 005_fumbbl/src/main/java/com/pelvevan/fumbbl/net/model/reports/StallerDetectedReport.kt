/*
 * Declares a serializable report with no data beyond its reportId, which defaults to
 * ReportId.STALLER_DETECTED and is named stallerDetected when serialized.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("stallerDetected")
data class StallerDetectedReport(
    override val reportId: ReportId = ReportId.STALLER_DETECTED
) : Report
