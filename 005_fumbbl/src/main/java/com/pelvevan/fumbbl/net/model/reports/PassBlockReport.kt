/*
 * Empty marker report; the "passBlock" name identifies this class when a Report is serialized
 * polymorphically.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("passBlock")
data class PassBlockReport(override val reportId: ReportId = ReportId.PASS_BLOCK) : Report
