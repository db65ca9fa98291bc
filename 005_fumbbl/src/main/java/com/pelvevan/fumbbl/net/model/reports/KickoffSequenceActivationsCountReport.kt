/*
 * Declares a report for the kickoff sequence activations count that carries nothing but its id.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because reportId has a default, the "kickoffSequenceActivationsCount" type tag alone is enough
 * to decode it.
 */
@Serializable
@SerialName("kickoffSequenceActivationsCount")
data class KickoffSequenceActivationsCountReport(
    @SerialName("reportId")
    override val reportId: ReportId = ReportId.KICKOFF_SEQUENCE_ACTIVATIONS_COUNT
) : Report
