package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Report notifying the client that they need to select a gaze target.
 *
 * Example:
 * ```json
 * { "reportId": "selectGazeTarget" }
 * ```
 */
@Serializable
@SerialName("selectGazeTarget")
data class SelectGazeTargetReport(
    override val reportId: ReportId = ReportId.SELECT_GAZE_TARGET
): Report
