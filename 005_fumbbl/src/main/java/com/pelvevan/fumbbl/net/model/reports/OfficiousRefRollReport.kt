/*
 * Payload-free report chosen by its serial name in polymorphic decoding; a missing reportId falls
 * back to its constant.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("officiousRefRoll")
data class OfficiousRefRollReport(
    override val reportId: ReportId = ReportId.OFFICIOUS_REF_ROLL
) : Report
