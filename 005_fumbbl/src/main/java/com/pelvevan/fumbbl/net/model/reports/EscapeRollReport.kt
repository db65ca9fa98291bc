package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Report for rolling whether a player is escaping.
 */
@Serializable
@SerialName("escapeRoll")
data class EscapeRollReport(
    override val reportId: ReportId = ReportId.ESCAPE_ROLL,
): Report
