/*
 * Serializable Report with the polymorphic type name "argueTheCall"; it has no data beyond a
 * reportId, which defaults to ARGUE_THE_CALL.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("argueTheCall")
data class ArgueTheCallReport(
    override val reportId: ReportId = ReportId.ARGUE_THE_CALL,
): Report
