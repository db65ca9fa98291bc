package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A card was deactivated
 */
@Serializable
@SerialName("cardDeactivated")
data class CardDeactivatedReport(override val reportId: ReportId = ReportId.CARD_DEACTIVATED): Report
