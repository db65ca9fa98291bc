/*
 * Carries no data beyond its reportId, which defaults to WINNINGS_ROLL; polymorphic serialization
 * identifies it by the serial name "winningsRoll".
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("winningsRoll")
data class WinningsRollReport(
    override val reportId: ReportId = ReportId.WINNINGS_ROLL
) : Report
