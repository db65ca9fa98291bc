/*
 * Report carrying only its id, tagged "kickTeamMateFumble" when serialized as a polymorphic
 * Report.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("kickTeamMateFumble")
data class KickTeamMateFumbleReport(
    override val reportId: ReportId = ReportId.KICK_TEAM_MATE_FUMBLE
): Report
