/*
 * Report with no payload: its only field, reportId, defaults to PROJECTILE_VOMIT, and it is
 * serialized under the name projectileVomit.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("projectileVomit")
data class ProjectileVomitReport(
    override val reportId: ReportId = ReportId.PROJECTILE_VOMIT
): Report
