/*
 * A report that carries nothing beyond its identifier.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName sets the polymorphic type tag noPlayersToField, and because reportId has a default,
 * decoding does not need that field.
 */
@Serializable
@SerialName("noPlayersToField")
data class NoPlayersToFieldReport(
    override val reportId: ReportId = ReportId.NO_PLAYERS_TO_FIELD
) : Report
