/*
 * Serializable report tagged "apothecaryChoice" for polymorphic decoding; its only field,
 * reportId, defaults to APOTHECARY_CHOICE when the input omits it.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("apothecaryChoice")
internal data class ApothecaryChoiceReport(override val reportId: ReportId = ReportId.APOTHECARY_CHOICE) : Report
