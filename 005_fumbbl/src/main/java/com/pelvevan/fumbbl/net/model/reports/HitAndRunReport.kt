/*
 * Serializable report, tagged "hitAndRun" in polymorphic JSON, carrying only its report id.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The default reportId lets input omit that field and still decode.
 */
@Serializable
@SerialName("hitAndRun")
data class HitAndRunReport(
    override val reportId: ReportId = ReportId.HIT_AND_RUN
): Report
