/*
 * Serializable report with serial name "blockReRoll" that carries only its report id, which
 * defaults to BLOCK_RE_ROLL.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("blockReRoll")
public data class BlockReRollReport(override val reportId: ReportId = ReportId.BLOCK_RE_ROLL): Report
