/*
 * Defines a report that carries nothing beyond its defaulted report id.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name tags this type when a Report is encoded polymorphically.
 */
@Serializable
@SerialName("kickoffSequenceActivationsExhausted")
data class KickoffSequenceActivationsExhaustedReport(
    override val reportId: ReportId = ReportId.KICKOFF_SEQUENCE_ACTIVATIONS_EXHAUSTED
) : Report
