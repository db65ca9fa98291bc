/*
 * A report with no payload of its own; its only field is reportId, which defaults to
 * PUMP_UP_THE_CROWD_RE_ROLL.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This serial name must differ from the re-roll-lost name so that the two report types stay
 * distinguishable.
 */
@Serializable
@SerialName("pumpUpTheCrowdReRoll")
data class PumpUpTheCrowdReRollReport(
    override val reportId: ReportId = ReportId.PUMP_UP_THE_CROWD_RE_ROLL
): Report
