package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Report for a Jump Up roll.
 */
@Serializable
@SerialName("jumpUpRoll")
data class JumpUpRollReport(
    override val reportId: ReportId = ReportId.JUMP_UP_ROLL
): Report
