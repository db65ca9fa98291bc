/*
 * A Report carrying only reportId, serialized under the name "dodgeRoll"; reportId defaults to
 * ReportId.DODGE_ROLL.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dodgeRoll")
data class DodgeRollReport(override val reportId: ReportId = ReportId.DODGE_ROLL): Report
