/*
 * Models a report that carries nothing beyond its fixed report id.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because the id has a default, serialized input may leave it out.
 */
@Serializable
@SerialName("prayerRoll")
data class PrayerRollReport(override val reportId: ReportId = ReportId.PRAYER_ROLL,) : Report
