/*
 * Builds the ordered, weighted progress stages of an export. The order runs from per-source steps
 * through optional prepare, map, POI and elevation steps to a final validate step. create collects
 * raw weights and divides each by their sum, so the stage weights add up to 1. The private
 * constructor then rejects an empty list or duplicate keys.
 */
package de.valvilor.maptools.converter.desktop

internal class ExportProgressPlan private constructor(
    val stages: List<ExportProgressStage>
) {
    init {
        require(stages.isNotEmpty()) { "Der Exportfortschrittsplan darf nicht leer sein." }
        require(stages.map { it.key }.distinct().size == stages.size) {
            "Fortschrittsstufen benötigen eindeutige Schlüssel."
        }
    }

    companion object {
        /**
         * Kartenerzeugung bleibt ein einzelner Abschnitt. Mehrere Mapsforge-Quellen
         * teilen sich einen gemeinsamen Anteil.
         */
        fun create(
            mapsforgeSourceCount: Int,
            preparesMapData: Boolean,
            writesMap: Boolean,
            writesPoi: Boolean,
            writesElevation: Boolean = false
        ): ExportProgressPlan {
            require(mapsforgeSourceCount >= 0)
            val stages = buildList {
                // Sources share 15 raw weight points, so with 3 sources each gets 5. Zero sources
                // adds nothing, so there is no division by zero.
                repeat(mapsforgeSourceCount) { index ->
                    add(ExportProgressStage(
                        key = "source-$index",
                        kind = ExportProgressKind.SOURCE,
                        weight = 15.0 / mapsforgeSourceCount
                    ))
                }
                if (preparesMapData) {
                    add(ExportProgressStage("prepare", ExportProgressKind.PREPARE, 25.0))
                }
                if (writesMap) {
                    add(ExportProgressStage("map", ExportProgressKind.MAP, 45.0))
                }
                if (writesPoi) {
                    add(ExportProgressStage("poi", ExportProgressKind.POI, 10.0))
                }
                if (writesElevation) {
                    add(ExportProgressStage("elevation", ExportProgressKind.ELEVATION, 30.0))
                }
                add(ExportProgressStage("validate", ExportProgressKind.VALIDATE, 5.0))
            }
            val totalWeight = stages.sumOf { it.weight }
            // For example, one source plus map and validate gives raw weights 15+45+5=65, so the
            // map stage becomes 45/65≈0.69.
            return ExportProgressPlan(stages.map { it.copy(weight = it.weight / totalWeight) })
        }
    }
}
