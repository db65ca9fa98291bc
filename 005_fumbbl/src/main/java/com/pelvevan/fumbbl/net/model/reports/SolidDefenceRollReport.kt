/*
 * Carries only a reportId, which defaults to SOLID_DEFENCE_ROLL; polymorphic serialization
 * identifies it by the name solidDefenceRoll.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("solidDefenceRoll")
data class SolidDefenceRollReport(
    override val reportId: ReportId = ReportId.SOLID_DEFENCE_ROLL
) : Report
