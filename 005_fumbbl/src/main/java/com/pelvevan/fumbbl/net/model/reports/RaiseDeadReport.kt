/*
 * Models a report that carries only its id, serialized under the name "raiseDead".
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input without a reportId decodes with RAISE_DEAD.
 */
@Serializable
@SerialName("raiseDead")
public data class RaiseDeadReport(
    override val reportId: ReportId = ReportId.RAISE_DEAD,
): Report
