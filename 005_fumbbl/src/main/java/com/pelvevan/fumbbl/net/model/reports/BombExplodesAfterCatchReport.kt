/*
 * Defines a payload-free serializable Report whose serial name "bombExplodesAfterCatch" selects
 * this class when reports are decoded polymorphically.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("bombExplodesAfterCatch")
data class BombExplodesAfterCatchReport(
    override val reportId: ReportId = ReportId.BOMB_EXPLODES_AFTER_CATCH,
) : Report
