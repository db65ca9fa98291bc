package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The Brilliant Coaching re-rolls were lost
 */
@Serializable
@SerialName("brilliantCoachingReRoll")
data class BrilliantCoachingReRollReport(override val reportId: ReportId = ReportId.BRILLIANT_COACHING_RE_ROLLS_LOST): Report
