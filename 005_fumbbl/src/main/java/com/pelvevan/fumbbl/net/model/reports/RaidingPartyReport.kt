/*
 * Models a report that carries only its id, serialized under the name "raidingParty".
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input without a reportId decodes with RAIDING_PARTY.
 */
@Serializable
@SerialName("raidingParty")
public data class RaidingPartyReport(
    override val reportId: ReportId = ReportId.RAIDING_PARTY,
): Report
