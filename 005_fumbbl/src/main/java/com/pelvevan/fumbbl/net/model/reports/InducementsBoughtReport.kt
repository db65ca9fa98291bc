/*
 * Inducements-bought report with no fields besides its report identifier.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The inducementsBought tag selects this class when a polymorphic Report is decoded.
 */
@Serializable
@SerialName("inducementsBought")
data class InducementsBoughtReport(
    override val reportId: ReportId = ReportId.INDUCEMENTS_BOUGHT,
) : Report
