/*
 * Models a result-upload report that carries nothing but its preset identifier.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial name "fumbblResultUpload" tags this class in encoded output.
 */
@Serializable
@SerialName("fumbblResultUpload")
data class FumbblResultUploadReport(
    override val reportId: ReportId = ReportId.FUMBBL_RESULT_UPLOAD,
) : Report
