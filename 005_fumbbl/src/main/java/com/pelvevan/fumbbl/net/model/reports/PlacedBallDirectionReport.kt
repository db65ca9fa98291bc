/*
 * Models a report that carries no data beyond its reportId, under the serial name
 * placedBallDirection.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoded input omits reportId, it falls back to PLACE_BALL_DIRECTION.
 */
@Serializable
@SerialName("placedBallDirection")
data class PlacedBallDirectionReport(
    override val reportId: ReportId = ReportId.PLACE_BALL_DIRECTION,
) : Report
