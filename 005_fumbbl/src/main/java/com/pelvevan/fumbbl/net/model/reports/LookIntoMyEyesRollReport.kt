package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Report for a "look into my eyes" roll. It carries no roll values.
 */
@Serializable
@SerialName("lookIntoMyEyesRoll")
data class LookIntoMyEyesRollReport(
    override val reportId: ReportId = ReportId.LOOK_INTO_MY_EYES_ROLL,
): Report
