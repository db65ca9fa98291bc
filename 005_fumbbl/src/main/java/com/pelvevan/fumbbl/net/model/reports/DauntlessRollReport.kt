/*
 * Describes a dauntless roll report that has no fields beyond its report id.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The name "dauntlessRoll" marks this Report subtype when it is serialized polymorphically.
 */
@Serializable
@SerialName("dauntlessRoll")
data class DauntlessRollReport(
    override val reportId: ReportId = ReportId.DAUNTLESS_ROLL,
) : Report
