/*
 * Declares a serializable report, tagged "foulAppearanceRoll", that carries only its report id,
 * which defaults to FOUL_APPEARANCE_ROLL.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("foulAppearanceRoll")
data class FoulAppearanceRollReport(
    override val reportId: ReportId = ReportId.FOUL_APPEARANCE_ROLL,
): Report
