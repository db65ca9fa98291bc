/*
 * Serializable report tagged "apothecaryRoll" for polymorphic decoding; it holds just reportId,
 * which falls back to APOTHECARY_ROLL when absent.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("apothecaryRoll")
internal data class ApothecaryRollReport(override val reportId: ReportId = ReportId.APOTHECARY_ROLL) : Report
