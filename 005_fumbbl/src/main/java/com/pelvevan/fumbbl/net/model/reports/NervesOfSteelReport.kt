/*
 * Serializable model of the nerves of steel report, holding only its report id.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The report id defaults to NERVES_OF_STEEL, so decoded input may omit it.
 */
@Serializable
@SerialName("nervesOfSteel")
data class NervesOfSteelReport(
    override val reportId: ReportId = ReportId.NERVES_OF_STEEL,
) : Report
