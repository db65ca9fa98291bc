/*
 * A Report with no data beyond reportId, serialized under "doubleHiredStaff"; a missing reportId,
 * when constructing or decoding, becomes ReportId.DOUBLE_HIRED_STAFF.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("doubleHiredStaff")
data class DoubleHiredStaffReport(override val reportId: ReportId = ReportId.DOUBLE_HIRED_STAFF): Report
