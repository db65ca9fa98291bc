package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Biased Ref Sent
 */
@Serializable
@SerialName("biasedRef")
data class BiasedRefReport(
    override val reportId: ReportId = ReportId.BIASED_REF
) : Report
