/*
 * Data-free Report subtype for the modified pass result; a missing reportId decodes to its default
 * constant.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("modifiedPassResult")
data class ModifiedPassResultReport(
    override val reportId: ReportId = ReportId.MODIFIED_PASS_RESULT,
) : Report
