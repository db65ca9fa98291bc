/*
 * Serializable report whose only content is its ID, which defaults to PETTY_CASH when the input
 * omits it.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under polymorphic decoding, the type tag pettyCash selects this class.
 */
@Serializable
@SerialName("pettyCash")
data class PettyCashReport(
    override val reportId: ReportId = ReportId.PETTY_CASH
): Report
