/*
 * Models the playCard report, which holds only its reportId.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding input that lacks reportId yields the PLAY_CARD default.
 */
@Serializable
@SerialName("playCard")
data class PlayCardReport(
    override val reportId: ReportId = ReportId.PLAY_CARD,
) : Report
