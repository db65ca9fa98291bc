/*
 * Report carrying no data besides its id, which has a default so input without reportId still
 * decodes.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("oldPro")
data class OldProReport(override val reportId: ReportId = ReportId.OLD_PRO) : Report
