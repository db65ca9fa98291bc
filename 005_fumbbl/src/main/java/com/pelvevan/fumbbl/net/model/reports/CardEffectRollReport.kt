/*
 * Report type that carries only its id, which defaults to CARD_EFFECT_ROLL.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the input leaves out reportId, decoding falls back to the default id.
 */
@Serializable
@SerialName("cardEffectRoll")
data class CardEffectRollReport(
    override val reportId: ReportId = ReportId.CARD_EFFECT_ROLL,
): Report
