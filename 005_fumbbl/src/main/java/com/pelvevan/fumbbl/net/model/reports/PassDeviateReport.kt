/*
 * A pass-deviate report that carries nothing beyond its default PASS_DEVIATE id.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Its serial name tags this type in polymorphic Report encoding.
 */
@Serializable
@SerialName("passDeviate")
data class PassDeviateReport(
    override val reportId: ReportId = ReportId.PASS_DEVIATE,
) : Report
