/*
 * Inducement report with no payload, so decoding needs only the type tag.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If reportId is missing from the input, it defaults to INDUCEMENT.
 */
@Serializable
@SerialName("inducement")
data class InducementReport(
    override val reportId: ReportId = ReportId.INDUCEMENT,
) : Report
