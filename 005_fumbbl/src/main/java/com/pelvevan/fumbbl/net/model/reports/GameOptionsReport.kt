/*
 * Models a report with no payload that serializes under the "gameOptions" name.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When encoded polymorphically as Report, the SerialName value is used as the type tag.
 */
@Serializable
@SerialName("gameOptions")
data class GameOptionsReport(
    override val reportId: ReportId = ReportId.GAME_OPTIONS,
): Report
