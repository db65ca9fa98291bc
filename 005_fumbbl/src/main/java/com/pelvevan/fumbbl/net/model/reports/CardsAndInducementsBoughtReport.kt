/*
 * Report type that carries only its id, which defaults to CARDS_AND_INDUCEMENTS_BOUGHT.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In polymorphic serialization this type is identified by its serial name, not by the class name.
 */
@Serializable
@SerialName("cardsAndInducementsBought")
data class CardsAndInducementsBoughtReport(
    override val reportId: ReportId = ReportId.CARDS_AND_INDUCEMENTS_BOUGHT,
): Report
