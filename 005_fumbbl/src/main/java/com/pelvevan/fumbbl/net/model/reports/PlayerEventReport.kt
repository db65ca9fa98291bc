/*
 * Defines the report that is serialized under the "playerEvent" name; it carries only its
 * reportId, which defaults to PLAYER_EVENT.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("playerEvent")
@Suppress("PROPERTY_WONT_BE_SERIALIZED")
data class PlayerEventReport(
    override val reportId: ReportId = ReportId.PLAYER_EVENT,
): Report
