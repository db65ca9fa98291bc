/*
 * Models a throw-team-mate roll report, tagged "throwTeamMateRoll" when it is serialized
 * polymorphically as a Report.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("throwTeamMateRoll")
data class ThrowTeamMateRollReport(
    override val reportId: ReportId = ReportId.THROW_TEAM_MATE_ROLL
) : Report
