/*
 * Serializable report whose only content is its ID, which defaults to PICK_ME_UP when the input
 * omits it.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under polymorphic decoding, the type tag pickMeUp selects this class.
 */
@Serializable
@SerialName("pickMeUp")
data class PickMeUpReport(
    override val reportId: ReportId = ReportId.PICK_ME_UP
): Report
