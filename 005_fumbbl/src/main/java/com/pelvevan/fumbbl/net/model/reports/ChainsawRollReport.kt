/*
 * Serializable Report that carries only reportId, which defaults to CHAINSAW_ROLL; its serialized
 * type name is chainsawRoll.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName(value = "chainsawRoll")
data class ChainsawRollReport(override val reportId: ReportId = ReportId.CHAINSAW_ROLL) : Report
