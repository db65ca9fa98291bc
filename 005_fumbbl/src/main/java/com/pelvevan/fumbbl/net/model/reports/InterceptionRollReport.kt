package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Report for an Intercept roll.
 */
@Serializable
@SerialName("interceptionRoll")
data class InterceptionRollReport(
    override val reportId: ReportId = ReportId.INTERCEPTION_ROLL
): Report
