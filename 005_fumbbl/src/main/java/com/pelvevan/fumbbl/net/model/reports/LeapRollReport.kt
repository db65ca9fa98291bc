/*
 * Report with no payload, serialized as leapRoll; when the reportId field is absent, decoding
 * falls back to JUMP_ROLL.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("leapRoll")
data class LeapRollReport(override val reportId: ReportId = ReportId.JUMP_ROLL) : Report
