/*
 * Defines a report with no data beyond its reportId, which defaults to WEATHER_MAGE_RESULT.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "weatherMageResult" selects this subtype when a polymorphic Report is decoded.
 */
@Serializable
@SerialName("weatherMageResult")
data class WeatherMageResultReport(
    override val reportId: ReportId = ReportId.WEATHER_MAGE_RESULT
) : Report
