/*
 * Holds no data besides its report id, which defaults to KICKOFF_TIMEOUT, and uses kickoffTimeout
 * as its serial name.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("kickoffTimeout")
data class KickoffTimeoutReport(override val reportId: ReportId = ReportId.KICKOFF_TIMEOUT) : Report
