package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Report for a Master Chef roll.
 * Does not seem to contain any information in the actual roll.
 */
@Serializable
@SerialName("masterChefRoll")
data class MasterChefRollReport(
    override val reportId: ReportId = ReportId.MASTER_CHEF_ROLL,
): Report
