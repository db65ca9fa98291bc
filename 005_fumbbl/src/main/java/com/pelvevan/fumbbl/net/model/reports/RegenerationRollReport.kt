/*
 * Serializable Report with no payload beyond reportId, which defaults to
 * ReportId.REGENERATION_ROLL; its serial name is "regenerationRoll".
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("regenerationRoll")
data class RegenerationRollReport(
    override val reportId: ReportId = ReportId.REGENERATION_ROLL,
): Report
