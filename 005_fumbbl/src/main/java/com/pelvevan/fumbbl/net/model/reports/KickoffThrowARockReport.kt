/*
 * Serializable report with no data beyond its report id, which defaults to KICKOFF_THROW_A_ROCK.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("kickoffThrowARock")
data class KickoffThrowARockReport(
    override val reportId: ReportId = ReportId.KICKOFF_THROW_A_ROCK
) : Report
