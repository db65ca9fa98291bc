/*
 * Models a throw-in report that carries no data beyond its report id, which defaults to THROW_IN.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("throwIn")
data class ThrowInReport(
    override val reportId: ReportId = ReportId.THROW_IN
) : Report
