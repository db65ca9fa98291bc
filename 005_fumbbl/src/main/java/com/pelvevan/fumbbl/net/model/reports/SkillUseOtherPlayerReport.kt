package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Report notifying the client that a skill can be used on another player.
 *
 * ```
 * {
 *     "reportId": "skillUseOtherPlayer"
 * }
 * ```
 */
@Serializable
@SerialName("skillUseOtherPlayer")
data class SkillUseOtherPlayerReport(
    override val reportId: ReportId = ReportId.SKILL_USE_OTHER_PLAYER
) : Report
