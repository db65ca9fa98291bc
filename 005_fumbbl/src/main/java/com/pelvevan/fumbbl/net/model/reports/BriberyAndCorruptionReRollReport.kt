/*
 * Declares a serializable report that carries only its ReportId, which defaults to
 * BRIBERY_AND_CORRUPTION_RE_ROLL. Its @SerialName value is the type tag kotlinx.serialization uses
 * when Report data is serialized polymorphically.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("briberyAndCorruptionReRoll")
data class BriberyAndCorruptionReRollReport(
    override val reportId: ReportId = ReportId.BRIBERY_AND_CORRUPTION_RE_ROLL
) : Report
