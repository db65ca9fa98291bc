/*
 * Describes a confusion roll report that has no fields beyond its report id.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If decoding finds no reportId, it falls back to CONFUSION_ROLL.
 */
@Serializable
@SerialName("confusionRoll")
data class ConfusionRollReport(
    override val reportId: ReportId = ReportId.CONFUSION_ROLL,
) : Report
