/*
 * A report of kind NONE that holds no other data.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the type tag none, with reportId defaulting to ReportId.NONE.
 */
@Serializable
@SerialName("none")
data class NoneReport(
    override val reportId: ReportId = ReportId.NONE
) : Report
