/*
 * Report with no payload; its id defaults to LEADER and its serial name is leader.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("leader")
data class LeaderReport(override val reportId: ReportId = ReportId.LEADER) : Report
