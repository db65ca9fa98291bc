/*
 * A serializable Report marking the start of a half, carrying only its id, which defaults to
 * START_HALF when omitted.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "startHalf" selects this class when polymorphic Report data is decoded.
 */
@Serializable
@SerialName("startHalf")
data class StartHalfReport(
    override val reportId: ReportId = ReportId.START_HALF,
): Report
