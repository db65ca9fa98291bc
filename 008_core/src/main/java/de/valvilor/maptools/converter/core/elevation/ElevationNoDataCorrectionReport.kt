package de.valvilor.maptools.converter.core.elevation

/** Zusammenfassung der automatischen Fehlwertkorrektur. */
data class ElevationNoDataCorrectionReport(
    val sourceFileName: String,
    val declaredNoDataValue: Double?,
    val additionalNoDataValues: List<Double>,
    val ignoredOutputSamples: Long
)
