/*
 * Declares a serializable report with no data beyond its reportId, which defaults to
 * ReportId.SPELL_EFFECT_ROLL and is named spellEffectRoll when serialized.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("spellEffectRoll")
data class SpellEffectRollReport(
    override val reportId: ReportId = ReportId.SPELL_EFFECT_ROLL
) : Report
