/*
 * Turns worker log lines and direct stage calls into one weighted overall progress value, with
 * elapsed and estimated remaining time, and reports it through onUpdate. Each plan stage keeps a
 * fraction in progressByKey. Lines go from listener to update, which uses progressHint to map them
 * to fractions, and emit sums weight times fraction. The mutating methods synchronize on the
 * instance, so listeners and direct calls change the shared map under one lock.
 */
package de.valvilor.maptools.converter.desktop

import kotlin.math.roundToLong

internal class ExportProgressTracker(
    private val plan: ExportProgressPlan,
    private val strings: AppStrings,
    private val nanoTime: () -> Long = System::nanoTime,
    private val onUpdate: (ExportProgressSnapshot) -> Unit
) {
    /**
     * Elapsed time counts from construction, so building the tracker long before the export starts
     * inflates the elapsed and remaining times.
     */
    private val startedAt = nanoTime()
    /**
     * Every plan stage starts at 0.0; only plan keys are summed in emit.
     */
    private val progressByKey = plan.stages.associate { it.key to 0.0 }.toMutableMap()
    /**
     * Highest overall value emitted so far, so the reported bar never moves back.
     */
    private var lastOverallProgress = 0.0

    /**
     * The active stage is captured per returned lambda, so each listener keeps its own current
     * stage. A recognised phase switches it, and the switch holds for later lines without a phase;
     * if the plan has no stage of that kind, the stage stays unchanged.
     */
    fun listener(defaultStageKey: String): (String) -> Unit {
        require(plan.stages.any { it.key == defaultStageKey }) {
            "Unbekannte Exportstufe: $defaultStageKey"
        }

        var activeStageKey = defaultStageKey
        return listener@{ line ->
            val update = WorkerProgressFormatter.progressOrNull(line, strings)
            // Route known worker phases to the stage of the matching kind
            activeStageKey = when (update?.phase) {
                "mtci-materialize", "mtci-pbf", "mtci-select", "combine-merge",
                "mtci-pbf-nodes", "mtci-pbf-ways", "mtci-materialize-ways",
                "combine-crop", "mtci-build", "mtci-index", "mtci-materialize-nodes",
                "mtci-pbf-relations", "mtci-materialize-relations", "crop" ->
                    keyFor(ExportProgressKind.PREPARE) ?: activeStageKey
                "mapsforge-map" -> keyFor(ExportProgressKind.MAP) ?: activeStageKey
                "mapsforge-poi", "mapsforge-poi-schema-v3", "poi-merge", "poi-filter",
                "poi-convert" -> keyFor(ExportProgressKind.POI) ?: activeStageKey
                "elevation" -> keyFor(ExportProgressKind.ELEVATION) ?: activeStageKey
                "raster-image" -> keyFor(ExportProgressKind.RASTER_IMAGE) ?: activeStageKey
                else -> activeStageKey
            }

            // A line without a parsed update still counts when a text hint matches, such as
            // "handle ways" in a MAP stage; other lines produce no emit.
            val hasProgress = update != null ||
                progressHint(activeStageKey, line, update) != null
            if (hasProgress) {
                update(activeStageKey, line, update)
            }
        }
    }

    @Synchronized
    fun start(stageKey: String, message: String) {
        // Unknown keys throw IllegalArgumentException before anything is emitted.
        require(progressByKey.containsKey(stageKey)) { "Unbekannte Exportstufe: $stageKey" }
        emit(message, stageKey)
    }

    /** Sets a stage to a known fraction, e.g. bytes packed of bytes to pack; it never moves back. */
    @Synchronized
    fun progress(stageKey: String, fraction: Double, message: String) {
        require(progressByKey.containsKey(stageKey)) { "Unbekannte Exportstufe: $stageKey" }
        // If 0.4 is stored and 0.3 arrives, 0.4 stays; 1.5 is clamped to 1.0.
        progressByKey[stageKey] = maxOf(progressByKey.getValue(stageKey), fraction.coerceIn(0.0, 1.0))
        emit(message, stageKey)
    }

    @Synchronized
    fun complete(stageKey: String, message: String? = null) {
        // Sets 1.0 unconditionally; a null message falls back to the completed text.
        progressByKey[stageKey] = 1.0
        emit(message ?: strings["progress.completed"], stageKey)
    }

    @Synchronized
    fun finish(message: String = strings["progress.completed"]) {
        progressByKey.keys.forEach { progressByKey[it] = 1.0 }
        // Forces the reported value to 1.0 even if the weights sum below one.
        lastOverallProgress = 1.0
        emit(message, phase = null)
    }

    @Synchronized
    private fun update(
        stageKey: String,
        line: String,
        update: WorkerProgressUpdate?
    ) {
        val stage = plan.stages.first { it.key == stageKey }
        // A completed or cached status marks the stage done whatever the hint says.
        val completed = line.contains(" status=completed") || line.contains(" status=cached")
        val progress = if (completed) 1.0 else progressHint(stageKey, line, update)
        if (progress != null) {
            progressByKey[stageKey] = maxOf(progressByKey.getValue(stageKey), progress.coerceIn(0.0, 1.0))
        }

        // With no message, it returns without emitting, but the stored fraction still counts at
        // the next emit.
        val message = detailedMessage(stage.kind, line, update) ?: update?.message ?: return
        // The phase falls back to the lowercase kind name, e.g. MAP gives "map".
        emit(message, update?.phase ?: stage.kind.name.lowercase())
    }

    private fun progressHint(
        stageKey: String,
        rawLine: String,
        update: WorkerProgressUpdate?
    ): Double? {
        val stage = plan.stages.first { it.key == stageKey }
        // Colour codes are stripped so the substring tests below match.
        val line = ANSI_ESCAPE.replace(rawLine, "")
        val quantitativeProgress = update?.progress?.toDouble()

        return when (stage.kind) {
            // Worker progress fills 0 to 0.75, then write phases take bands: NODES 0.75–0.88, WAYS
            // 0.88–0.98, RELATIONS 0.98–0.999. writePhase=WAYS at 0.5 gives 0.93.
            ExportProgressKind.SOURCE -> when {
                "writePhase=NODES" in line -> 0.75 + 0.13 * (quantitativeProgress ?: 0.0)
                "writePhase=WAYS" in line -> 0.88 + 0.10 * (quantitativeProgress ?: 0.0)
                "writePhase=RELATIONS" in line -> 0.98 + 0.019 * (quantitativeProgress ?: 0.0)
                else -> quantitativeProgress?.times(0.75)
            }
            // Sub-phases map to bands in run order: index 0.05–0.15, build 0.15–0.35, select
            // 0.35–0.60, materialize 0.60–0.78, pbf 0.78–0.88. A phase without a number yields
            // null, which leaves the fraction unchanged.
            ExportProgressKind.PREPARE -> when (update?.phase) {
                "mtci-pbf-nodes" -> quantitativeProgress?.let { 0.78 + 0.04 * it }
                "mtci-pbf-ways" -> quantitativeProgress?.let { 0.82 + 0.05 * it }
                "mtci-pbf-relations" -> quantitativeProgress?.let { 0.87 + 0.01 * it }
                "mtci-select" -> quantitativeProgress?.let { 0.35 + 0.25 * it }
                "mtci-materialize-nodes" -> quantitativeProgress?.let { 0.60 + 0.08 * it }
                "mtci-materialize-ways" -> quantitativeProgress?.let { 0.68 + 0.07 * it }
                "mtci-materialize-relations" -> quantitativeProgress?.let { 0.75 + 0.03 * it }
                "mtci-index" -> quantitativeProgress?.let { 0.05 + 0.10 * it }
                "mtci-build" -> quantitativeProgress?.let { 0.15 + 0.20 * it }
                "combine-merge" -> if (line.contains("status=completed")) 1.0 else 0.90
                "combine-crop" -> quantitativeProgress?.times(0.05)
                "crop" -> if (line.contains("status=completed")) 1.0 else quantitativeProgress
                else -> quantitativeProgress
            }
            ExportProgressKind.MAP -> mapProgressHint(line, quantitativeProgress)
            ExportProgressKind.POI -> poiProgressHint(line, quantitativeProgress)
            ExportProgressKind.ELEVATION -> quantitativeProgress
            ExportProgressKind.RASTER_IMAGE -> quantitativeProgress
            ExportProgressKind.VALIDATE -> quantitativeProgress
            ExportProgressKind.PACKAGE -> quantitativeProgress
        }
    }

    private fun mapProgressHint(line: String, quantitativeProgress: Double?): Double? {
        // Three zoom intervals share 0.60–1.00. "written 50% … zoom interval 2" gives 0.60 + 0.40
        // × (1.5 / 3) = 0.80.
        SUBFILE_PROGRESS.find(line)?.let { match ->
            val percentage = match.groupValues[1].toInt().coerceIn(0, 100) / 100.0
            val currentZoomInterval = match.groupValues[2].toInt().coerceIn(1, 3)
            return 0.60 + 0.40 * ((currentZoomInterval - 1 + percentage) / 3.0)
        }

        return when {
            "start reading data" in line -> 0.02
            // Node counting gives no hint, so these lines leave the map fraction unchanged.
            ADD_NODES.containsMatchIn(line) -> null
            ADD_WAYS.containsMatchIn(line) -> 0.12
            "completing read" in line -> 0.20
            "handle coastlines" in line -> 0.24
            "handle relations" in line -> 0.28
            // Relation progress fills 0.28–0.38, e.g. 0.5 gives 0.33.
            line.startsWith("Progress: Relations") && quantitativeProgress != null ->
                0.28 + 0.10 * quantitativeProgress
            "handle ways" in line -> 0.40
            "start writing file" in line -> 0.60
            "Finished writing file" in line -> 0.995
            else -> null
        }
    }

    /**
     * Fixed milestones, except that ways progress fills 0.45–0.75; 0.5 gives 0.60.
     */
    private fun poiProgressHint(line: String, quantitativeProgress: Double?): Double? = when {
        "Processing nodes" in line -> 0.10
        line.startsWith("Progress: Nodes") -> 0.10
        "Processing ways" in line -> 0.45
        line.startsWith("Progress: Ways") -> 0.45 + 0.30 * (quantitativeProgress ?: 0.0).coerceIn(0.0, 1.0)
        "Committing" in line -> 0.75
        "Filtering categories" in line -> 0.82
        "Writing metadata" in line -> 0.90
        "Post-processing" in line -> 0.95
        "Added " in line && " POIs" in line -> 0.99
        else -> quantitativeProgress
    }

    private fun detailedMessage(
        kind: ExportProgressKind,
        rawLine: String,
        update: WorkerProgressUpdate?
    ): String? {
        val line = ANSI_ESCAPE.replace(rawLine, "")
        // "Add nodes: 1,234,567" becomes a localised processing text with a regrouped count.
        ADD_OBJECTS.find(line)?.let { match ->
            val objectType = if (match.groupValues[1].equals("nodes", ignoreCase = true)) {
                strings["progress.nodes"]
            } else {
                strings["progress.ways"]
            }
            return "${strings("progress.processing", objectType)} · ${formatCount(match.groupValues[2])}"
        }

        return when (kind) {
            // Validation always shows a fixed text instead of the worker message.
            ExportProgressKind.VALIDATE -> strings["phase.validation"]
            else -> update?.message
        }
    }

    @Synchronized
    private fun emit(message: String, phase: String?) {
        // With weights 0.3 and 0.7 and fractions 1.0 and 0.5, overall is 0.3 + 0.35 = 0.65.
        val overall = plan.stages.sumOf { it.weight * progressByKey.getValue(it.key) }
        lastOverallProgress = maxOf(lastOverallProgress, overall).coerceIn(0.0, 1.0)

        // A negative clock difference is clamped to zero.
        val elapsedSeconds = ((nanoTime() - startedAt).coerceAtLeast(0L) / 1_000_000_000.0).roundToLong()
        // Estimated only between 5% and 97% and after 10 s. At 60 s and 0.25, it is 60 × 0.75 /
        // 0.25 = 180 s.
        val remainingSeconds = if (lastOverallProgress in 0.05..0.97 && elapsedSeconds >= 10) {
            (elapsedSeconds * (1.0 - lastOverallProgress) / lastOverallProgress).roundToLong()
        } else {
            null
        }

        val timing = remainingSeconds?.let {
            strings("progress.overall_with_remaining", formatDuration(elapsedSeconds), formatDuration(it))
        } ?: strings("progress.overall_elapsed", formatDuration(elapsedSeconds))

        onUpdate(
            ExportProgressSnapshot(
                message = "$message\n$timing",
                progress = lastOverallProgress.toFloat(),
                phase = phase
            )
        )
    }

    /**
     * The first stage of that kind wins; null if the plan has none.
     */
    private fun keyFor(kind: ExportProgressKind): String? =
        plan.stages.firstOrNull { it.kind == kind }?.key

    /**
     * 3725 gives "1:02:05", 125 gives "02:05".
     */
    private fun formatDuration(seconds: Long): String =
        if (seconds >= 3_600) {
            "%d:%02d:%02d".format(seconds / 3_600, seconds / 60 % 60, seconds % 60)
        } else {
            "%02d:%02d".format(seconds / 60, seconds % 60)
        }

    private fun formatCount(raw: String): String {
        // Commas and dots are both dropped as group separators, so "1.234" becomes 1234.
        // Unparsable input is returned unchanged.
        val parsed = raw.replace(",", "").replace(".", "").toLongOrNull() ?: return raw
        // Reformatted with the grouping separator of the app language's locale.
        return String.format(strings.language.locale, "%,d", parsed)
    }

    private companion object {
        /**
         * Matches terminal control sequences such as colour codes.
         */
        private val ANSI_ESCAPE = Regex("\u001B\\[[0-9;]*[A-Za-z]")
        private val ADD_NODES = Regex("Add nodes:", RegexOption.IGNORE_CASE)
        private val ADD_WAYS = Regex("Add ways:", RegexOption.IGNORE_CASE)
        private val ADD_OBJECTS =
            Regex("Add (nodes|ways):\\s*([0-9.,]+)", RegexOption.IGNORE_CASE)
        /**
         * Group 1 is the written percentage and group 2 the zoom interval number.
         */
        private val SUBFILE_PROGRESS =
            Regex("written\\s+([0-9]+)%.*zoom interval\\s+([0-9]+)", RegexOption.IGNORE_CASE)
    }
}
