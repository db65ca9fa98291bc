package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The Report of rolling for Swarming Players
@Serializable
@SerialName("swarmingPlayersRoll")
data class SwarmingPlayersRollReport(
    override val reportId: ReportId = ReportId.SWARMING_PLAYERS_ROLL,
) : Report
