package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Base type for all reports. The concrete report type is selected
 * from the `reportId` field in the JSON.
 */
@Serializable
@JsonClassDiscriminator("reportId")
sealed interface Report  {
    /**
     * Same JSON name as the class discriminator that selects the concrete report.
     */
    val reportId: ReportId
}
