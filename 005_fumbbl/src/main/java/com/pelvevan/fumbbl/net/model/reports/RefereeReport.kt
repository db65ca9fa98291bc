/*
 * Serializable Report that carries only its reportId, which defaults to ReportId.REFEREE; its
 * serial name is "referee".
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("referee")
data class RefereeReport(
    override val reportId: ReportId = ReportId.REFEREE,
): Report
