/*
 * Payload-free report whose serial name is "allYouCanEat"; reportId defaults to ALL_YOU_CAN_EAT,
 * so decoding works without that field.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("allYouCanEat")
data class AllYouCanEatReport(
    override val reportId: ReportId = ReportId.ALL_YOU_CAN_EAT
) : Report
