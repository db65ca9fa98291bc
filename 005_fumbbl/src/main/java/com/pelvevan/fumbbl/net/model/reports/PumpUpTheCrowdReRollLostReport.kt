/*
 * A report with no payload of its own; its only field is reportId, which defaults to
 * PUMP_UP_THE_CROWD_RE_ROLLS_LOST.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This serial name tags the class when it is encoded or decoded as a Report.
 */
@Serializable
@SerialName("pumpUpTheCrowdReRollLost")
data class PumpUpTheCrowdReRollLostReport(
    override val reportId: ReportId = ReportId.PUMP_UP_THE_CROWD_RE_ROLLS_LOST
): Report
