/*
 * Builds the ordered list of progress stages for one export and scales their relative weights into
 * shares of the whole run. The `create` function adds a stage only for each enabled step, fixes
 * each step's raw weight, and then divides every weight by their sum. The private constructor
 * rejects an empty plan or duplicate keys.
 */
package de.valvilor.maptools.converter.desktop

internal class ExportProgressPlan private constructor(val stages: List<ExportProgressStage>) {
    init {
        require(stages.isNotEmpty()) { "Der Exportfortschrittsplan darf nicht leer sein." }
        require(stages.map(ExportProgressStage::key).distinct().size == stages.size) {
            "Fortschrittsstufen benötigen eindeutige Schlüssel."
        }
    }

    companion object {
        /**
         * The stage order follows the order of the checks below. For example, zero sources with
         * only `writesMap` gives map 45 and validate 5, which become 0.9 and 0.1.
         */
        fun create(
            mapsforgeSourceCount: Int,
            preparesMapData: Boolean,
            writesMap: Boolean,
            writesPoi: Boolean,
            writesElevation: Boolean = false,
            writesRasterImage: Boolean = false,
            writesPackage: Boolean = false,
        ): ExportProgressPlan {
            // With zero sources the repeat body never runs, so the division by the count is never
            // evaluated.
            require(mapsforgeSourceCount >= 0)
            val raw = buildList {
                // All sources share 15 between them, so two sources get 7.5 each. The index keeps
                // their keys distinct for the uniqueness check.
                repeat(mapsforgeSourceCount) { index ->
                    add(ExportProgressStage("source-$index", ExportProgressKind.SOURCE, 15.0 / mapsforgeSourceCount))
                }
                if (preparesMapData) add(ExportProgressStage("prepare", ExportProgressKind.PREPARE, 25.0))
                if (writesMap) add(ExportProgressStage("map", ExportProgressKind.MAP, 45.0))
                if (writesPoi) add(ExportProgressStage("poi", ExportProgressKind.POI, 10.0))
                if (writesElevation) add(ExportProgressStage("elevation", ExportProgressKind.ELEVATION, 30.0))
                if (writesRasterImage) add(ExportProgressStage("raster-image", ExportProgressKind.RASTER_IMAGE, 30.0))
                // Validate is added unconditionally, so the plan is never empty and the total
                // weight is at least 5.
                add(ExportProgressStage("validate", ExportProgressKind.VALIDATE, 5.0))
                if (writesPackage) add(ExportProgressStage("package", ExportProgressKind.PACKAGE, 20.0))
            }
            // Normalize the weights so they add up to 1.
            val totalWeight = raw.sumOf(ExportProgressStage::weight)
            return ExportProgressPlan(raw.map { it.copy(weight = it.weight / totalWeight) })
        }
    }
}
