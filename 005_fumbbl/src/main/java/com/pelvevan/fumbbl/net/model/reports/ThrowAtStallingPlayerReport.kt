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
@SerialName("throwAtStallingPlayer")
@Serializable
data class ThrowAtStallingPlayerReport(
    override val reportId: ReportId = ReportId.THROW_AT_STALLING_PLAYER
) : Report
