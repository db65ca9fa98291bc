/*
 * A report with no data beyond its id, which defaults to WINNINGS.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized form names this class "winnings" in place of its Kotlin name.
 */
@Serializable
@SerialName("winnings")
data class WinningsReport(
    override val reportId: ReportId = ReportId.WINNINGS,
): Report
