/*
 * Report type that carries no data beyond a default report identifier.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This serial name is the polymorphic type tag matched when decoding.
 */
@Serializable
@SerialName("indomitable")
data class IndomitableReport(
    override val reportId: ReportId = ReportId.INDOMITABLE,
) : Report
