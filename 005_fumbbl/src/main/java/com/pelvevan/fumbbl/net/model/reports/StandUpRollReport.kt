/*
 * A serializable Report for a stand-up roll, carrying only its id, which defaults to STAND_UP_ROLL
 * when the input omits it.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "standUpRoll" is the type tag kotlinx.serialization uses when this class is
 * encoded as a polymorphic Report.
 */
@Serializable
@SerialName("standUpRoll")
data class StandUpRollReport(
    override val reportId: ReportId = ReportId.STAND_UP_ROLL,
): Report
