package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Spectator Bit
 */
@Serializable
@SerialName("biteSpectator")
data class BiteSpectatorReport(
    override val reportId: ReportId = ReportId.BITE_SPECTATOR
) : Report
