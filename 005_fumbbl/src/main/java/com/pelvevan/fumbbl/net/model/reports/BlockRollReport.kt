/*
 * Serializable block roll report carrying the rolled values, the choosing team and an optional
 * defender, which is null when absent.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import com.pelvevan.fumbbl.net.model.change.PlayerId
import com.pelvevan.fumbbl.net.model.change.TeamId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("blockRoll")
data class BlockRollReport(
    override val reportId: ReportId = ReportId.BLOCK_ROLL,
    val choosingTeamId: TeamId,
    val blockRoll: List<Int>,
    val defenderId: PlayerId? = null
) : Report
