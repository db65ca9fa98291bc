/*
 * Declares a serializable Report for bought cards, identified by the serial name "cardsBought".
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * reportId has a default, so decoding succeeds when the input omits that field.
 */
@Serializable
@SerialName("cardsBought")
data class CardsBoughtReport(
    override val reportId: ReportId = ReportId.CARDS_BOUGHT,
): Report
