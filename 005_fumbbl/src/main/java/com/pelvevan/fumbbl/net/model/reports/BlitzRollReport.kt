/*
 * Serializable report, tagged "blitzRoll", that carries only a report id defaulting to BLITZ_ROLL.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The default id lets decoding succeed when the input omits the reportId field.
 */
@Serializable
@SerialName("blitzRoll")
data class BlitzRollReport(override val reportId: ReportId = ReportId.BLITZ_ROLL) : Report
