/*
 * Holds a kickoff scatter result for the serialized report stream: the ball's end square, the
 * scatter direction and the two roll values.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.Direction
import com.pelvevan.fumbbl.net.model.FieldCoordinate
import com.pelvevan.fumbbl.net.model.FieldCoordinateSerializer
import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tagged "kickoffScatter" for polymorphic decoding; the end square goes through
 * FieldCoordinateSerializer instead of the default encoding.
 */
@Serializable
@SerialName("kickoffScatter")
data class KickoffScatterReport(
    @SerialName("reportId")
    override val reportId: ReportId = ReportId.KICKOFF_SCATTER,
    @Serializable(with = FieldCoordinateSerializer::class)
    val ballCoordinateEnd: FieldCoordinate,
    val scatterDirection: Direction,
    val rollScatterDirection: Int,
    val rollScatterDistance: Int,
) : Report
