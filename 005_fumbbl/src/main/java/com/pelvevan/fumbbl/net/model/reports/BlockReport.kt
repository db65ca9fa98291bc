package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import com.pelvevan.fumbbl.net.model.change.PlayerId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// TODO Are the IDs part of the delta state and/or fetched from common server?
@Serializable
@SerialName("block")
public data class BlockReport(
    override val reportId: ReportId = ReportId.BLOCK,
    public val defenderId: PlayerId,
): Report
