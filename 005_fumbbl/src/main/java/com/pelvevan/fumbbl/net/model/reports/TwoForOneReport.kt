/*
 * Defines a report with no data beyond its reportId, which defaults to TWO_FOR_ONE.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "twoForOne" marks this subtype when a Report is encoded polymorphically.
 */
@Serializable
@SerialName("twoForOne")
data class TwoForOneReport(
    override val reportId: ReportId = ReportId.TWO_FOR_ONE
) : Report
