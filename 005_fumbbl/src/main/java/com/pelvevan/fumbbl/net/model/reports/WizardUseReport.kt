/*
 * Carries no data beyond its reportId, which defaults to WIZARD_USE; polymorphic serialization
 * identifies it by the serial name "wizardUse".
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("wizardUse")
data class WizardUseReport(
    override val reportId: ReportId = ReportId.WIZARD_USE
) : Report
