/*
 * A penalty-shootout report whose only data is the PENALTY_SHOOTOUT id.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The default id keeps reportId matching the serial name, even when omitted.
 */
@Serializable
@SerialName("penaltyShootout")
data class PenaltyShootoutReport(
    override val reportId: ReportId = ReportId.PENALTY_SHOOTOUT,
) : Report
