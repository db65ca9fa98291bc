/*
 * Serializable Report that carries only reportId; the serial name cheeringFans pairs with the
 * default id KICKOFF_CHEERING_FANS.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName(value = "cheeringFans")
data class CheeringFansReport(override val reportId: ReportId = ReportId.KICKOFF_CHEERING_FANS) : Report
