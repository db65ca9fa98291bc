/*
 * Declares a serializable report, tagged "foul", that holds the defender's player id along with
 * its report id.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import com.pelvevan.fumbbl.net.model.change.PlayerId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires defenderId because it has no default, while reportId may be omitted and falls
 * back to FOUL.
 */
@Serializable
@SerialName("foul")
data class FoulReport(override val reportId: ReportId = ReportId.FOUL, val defenderId: PlayerId): Report
