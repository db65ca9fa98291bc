/*
 * Declares an "extraReRoll" report for serialization, whose only field, reportId, defaults to
 * ReportId.KICKOFF_EXTRA_RE_ROLL when the input omits it.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("extraReRoll")
data class ExtraReRollReport(
    override val reportId: ReportId = ReportId.KICKOFF_EXTRA_RE_ROLL,
) : Report
