/*
 * Report with no payload: its only field, reportId, defaults to PRAYER_WASTED, and it is
 * serialized under the name prayerWasted.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("prayerWasted")
data class PrayerWastedReport(
    override val reportId: ReportId = ReportId.PRAYER_WASTED
): Report
