/*
 * Serializable Report with the type name "balefulHex"; reportId defaults to BALEFUL_HEX, so input
 * that omits it still decodes.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("balefulHex")
data class BalefulHexReport(
    override val reportId: ReportId = ReportId.BALEFUL_HEX,
): Report
