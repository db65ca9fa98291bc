/*
 * A serializable Report holding only its defaulted reportId, decoded to this class when the serial
 * name is "bombOutOfBounds".
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("bombOutOfBounds")
data class BombOutOfBoundsReport(
    override val reportId: ReportId = ReportId.BOMB_OUT_OF_BOUNDS,
) : Report
