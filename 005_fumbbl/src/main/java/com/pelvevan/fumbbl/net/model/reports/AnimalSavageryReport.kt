/*
 * Models an animal savagery report that carries only its report id, which defaults to
 * ANIMAL_SAVAGERY.
 */
package com.pelvevan.fumbbl.net.model.reports

import com.pelvevan.fumbbl.net.model.ReportId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization identifies this class by the name "animalSavagery".
 */
@Serializable
@SerialName("animalSavagery")
data class AnimalSavageryReport(
    override val reportId: ReportId = ReportId.ANIMAL_SAVAGERY
): Report
