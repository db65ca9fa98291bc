package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Report informing the coach that they are attempting to hire a star player
 * that already has been hired by the other coach.
 */
@Serializable
@SerialName("doubleHiredStarPlayer")
data class DoubleHiredStarPlayerReport(
    override val reportId: ReportId = ReportId.DOUBLE_HIRED_STAR_PLAYER,
): Report
