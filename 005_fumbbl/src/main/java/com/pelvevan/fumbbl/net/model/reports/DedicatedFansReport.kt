/*
 * Holds a report with no fields besides reportId, which defaults to DEDICATED_FANS when the input
 * omits it.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Its serial name identifies this class in polymorphic serialization.
 */
@Serializable
@SerialName("dedicatedFans")
public data class DedicatedFansReport(
     override val reportId: ReportId = ReportId.DEDICATED_FANS,
): Report
