/*
 * Serializable model of the most valuable players report, holding only its report id.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization identifies this class by the serial name "mostValuablePlayers".
 */
@Serializable
@SerialName("mostValuablePlayers")
data class MostValuablePlayersReport(
    override val reportId: ReportId = ReportId.MOST_VALUABLE_PLAYERS
) : Report
