/*
 * Serializable Report holding only reportId, which defaults to ReportId.RIGHT_STUFF_ROLL when
 * omitted; its serial name is "rightStuffRoll".
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("rightStuffRoll")
data class RightStuffRollReport(
    override val reportId: ReportId = ReportId.RIGHT_STUFF_ROLL,
): Report
