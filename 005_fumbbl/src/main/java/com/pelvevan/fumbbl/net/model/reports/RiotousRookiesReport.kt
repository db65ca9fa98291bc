/*
 * Report variant with no payload, chosen during polymorphic Report decoding by the type name
 * riotousRookies.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because reportId has a default, input that omits it still decodes.
 */
@Serializable
@SerialName("riotousRookies")
data class RiotousRookiesReport(
    override val reportId: ReportId = ReportId.RIOTOUS_ROOKIES,
): Report
