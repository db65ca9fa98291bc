package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The Report for Swoop Player.
 */
@Serializable
@SerialName("swoopPlayer")
data class SwoopPlayerReport(
    override val reportId: ReportId = ReportId.SWOOP_PLAYER,
) : Report
