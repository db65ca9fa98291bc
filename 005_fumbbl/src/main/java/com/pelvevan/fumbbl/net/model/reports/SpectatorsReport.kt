/*
 * Holds only a reportId, which defaults to SPECTATORS, and is serialized polymorphically under the
 * name spectators.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("spectators")
data class SpectatorsReport(
    override val reportId: ReportId = ReportId.SPECTATORS
) : Report
