/*
 * Models a report with no data beyond its fixed identifier.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The default id means decoding still works when the input leaves out reportId.
 */
@Serializable
@SerialName("freePettyCash")
data class FreePettyCashReport(
    override val reportId: ReportId = ReportId.FREE_PETTY_CASH,
) : Report
