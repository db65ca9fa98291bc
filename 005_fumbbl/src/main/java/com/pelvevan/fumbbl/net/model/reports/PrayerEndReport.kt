/*
 * Models a report that carries nothing beyond its fixed report id.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name prayerEnd labels this type in serialized form.
 */
@Serializable
@SerialName("prayerEnd")
data class PrayerEndReport(override val reportId: ReportId = ReportId.PRAYER_END,) : Report
