/*
 * Declares an "event" report for serialization, whose only field, reportId, defaults to
 * ReportId.EVENT.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("event")
data class EventReport(
    override val reportId: ReportId = ReportId.EVENT,
) : Report
