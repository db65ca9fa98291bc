/*
 * A serializable report type that carries no data beyond its report id, which defaults to a fixed
 * value.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses this serial name for the class, so the name must match the incoming
 * type label.
 */
@SerialName("tentaclesShadowingRoll")
@Serializable
data class TentaclesShadowingRollReport(
    override val reportId: ReportId = ReportId.TENTACLES_SHADOWING_ROLL
) : Report
