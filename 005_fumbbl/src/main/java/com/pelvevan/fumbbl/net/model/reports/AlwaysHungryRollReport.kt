/*
 * Payload-free report whose serial name is "alwaysHungryRoll"; reportId defaults to
 * ALWAYS_HUNGRY_ROLL, so decoding works without that field.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("alwaysHungryRoll")
data class AlwaysHungryRollReport(
    override val reportId: ReportId = ReportId.ALWAYS_HUNGRY_ROLL
) : Report
