/*
 * Serializable blood lust roll report with no data beyond its reportId, which defaults to
 * BLOOD_LUST_ROLL.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("bloodLustRoll")
data class BloodLustRollReport(
    override val reportId: ReportId = ReportId.BLOOD_LUST_ROLL,
) : Report
