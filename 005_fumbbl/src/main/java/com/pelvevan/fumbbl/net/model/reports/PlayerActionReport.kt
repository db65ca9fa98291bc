/*
 * Defines the report that is serialized under the "playerAction" name and records which player
 * acted and what action they took; reportId defaults to PLAYER_ACTION, so callers only pass the
 * player and the action.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.PlayerAction
import com.pelvevan.fumbbl.net.model.ReportId
import com.pelvevan.fumbbl.net.model.change.PlayerId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("playerAction")
@Suppress("PROPERTY_WONT_BE_SERIALIZED")
data class PlayerActionReport(
    override val reportId: ReportId = ReportId.PLAYER_ACTION,
    val actingPlayerId: PlayerId,
    val playerAction: PlayerAction,
): Report
