/*
 * Data-free Report subtype; its serial name selects this class in polymorphic decoding, and
 * reportId defaults to a fixed constant.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("modifiedDodgeResultSuccessful")
data class ModifiedDodgeResultSuccessfulReport(
    override val reportId: ReportId = ReportId.MODIFIED_DODGE_RESULT_SUCCESSFUL,
) : Report
