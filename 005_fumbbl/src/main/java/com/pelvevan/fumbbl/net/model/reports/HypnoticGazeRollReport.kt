package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This Report is returned when a Hypnotic Gaze is attempted.
 */
@Serializable
@SerialName("hypnoticGazeRoll")
data class HypnoticGazeRollReport(
    override val reportId: ReportId = ReportId.HYPNOTIC_GAZE_ROLL,
): Report
