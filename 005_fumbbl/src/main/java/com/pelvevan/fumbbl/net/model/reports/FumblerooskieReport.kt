/*
 * Models a report with no payload that serializes under the "fumblerooskie" name.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because reportId has a default, decoding succeeds when the input omits that key.
 */
@Serializable
@SerialName("fumblerooskie")
data class FumblerooskieReport(
    override val reportId: ReportId = ReportId.FUMBLEROOSKIE,
): Report
