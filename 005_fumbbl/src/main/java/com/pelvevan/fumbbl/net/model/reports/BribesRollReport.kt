/*
 * Declares a report of the same shape for the bribes roll, whose only field, reportId, defaults to
 * BRIBES_ROLL.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("bribesRoll")
data class BribesRollReport(
    override val reportId: ReportId = ReportId.BRIBES_ROLL
) : Report
