/*
 * A pass-roll report whose only field is its PASS_ROLL id.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoded as a Report, the serial name passRoll selects this class.
 */
@Serializable
@SerialName("passRoll")
data class PassRollReport(
    override val reportId: ReportId = ReportId.PASS_ROLL,
) : Report
