/*
 * A report with no data beyond its id, which defaults to WEEPING_DAGGER_ROLL.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized form names this class "weepingDaggerRoll" in place of its Kotlin name.
 */
@Serializable
@SerialName("weepingDaggerRoll")
data class WeepingDaggerRollReport(
    override val reportId: ReportId = ReportId.WEEPING_DAGGER_ROLL,
): Report
