/*
 * Serializable wrapper that acts as the report list itself by delegating List calls to the wrapped
 * reports.
 */
package com.pelvevan.fumbbl.net.api.commands

import com.pelvevan.fumbbl.net.model.reports.Report

import kotlinx.serialization.Serializable

@Serializable
data class ReportList(val reports: List<Report>): List<Report> by reports {
    override val size: Int = reports.size
}
