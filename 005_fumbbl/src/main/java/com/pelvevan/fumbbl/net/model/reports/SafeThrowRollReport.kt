/*
 * Report variant with no payload, chosen during polymorphic Report decoding by the type name
 * safeThrowRoll.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because reportId has a default, input that omits it still decodes.
 */
@Serializable
@SerialName("safeThrowRoll")
data class SafeThrowRollReport(
    override val reportId: ReportId = ReportId.SAFE_THROW_ROLL,
): Report
