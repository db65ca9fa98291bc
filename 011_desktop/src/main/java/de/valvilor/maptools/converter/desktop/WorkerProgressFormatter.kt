/*
 * Turns single lines of worker output into localized progress updates. Lines that start with the
 * worker marker are split into space-separated key=value pairs. The phase key picks a localized
 * label, and the status key picks the message and an optional fraction. Other lines are tried
 * against older free-text patterns for a writing percent, bounded object counts and unbounded
 * object counts. A line that matches none of these yields null. Counts are formatted with the
 * locale of the given string set, which defaults to German.
 */
package de.valvilor.maptools.converter.desktop

internal object WorkerProgressFormatter {
    fun formatOrNull(
        line: String,
        strings: AppStrings = LocalizationCatalog.strings(AppLanguage.GERMAN),
    ): String? = progressOrNull(line, strings)?.message

    fun progressOrNull(
        line: String,
        strings: AppStrings = LocalizationCatalog.strings(AppLanguage.GERMAN),
    ): WorkerProgressUpdate? {
        // Structured lines always produce an update, even when no key is recognized, while legacy
        // parsing may return null.
        if (line.startsWith("MTC-WORKER")) return parseStructured(line, strings)
        return parseLegacy(line, strings)
    }

    private fun parseStructured(line: String, strings: AppStrings): WorkerProgressUpdate {
        val values =
            line.substringAfter("MTC-WORKER")
                .trim()
                .split(' ')
                .mapNotNull { part ->
                    val separator = part.indexOf('=')
                    // Parts without '=' or starting with '=' are dropped, and the split happens at
                    // the first '=', so "phase=a=b" keeps "a=b" as the value. On duplicate keys,
                    // toMap keeps the last one.
                    if (separator <= 0) null else part.substring(0, separator) to part.substring(separator + 1)
                }.toMap()
        // An unknown or absent phase falls back to the generic conversion label, and each update
        // carries the raw phase key rather than the label.
        val phase =
            when (values["phase"]) {
                "mtci-build" -> strings["phase.mtci_build"]
                "mapsforge-source" -> strings["phase.mapsforge_source"]
                "mapsforge-map" -> strings["phase.mapsforge_map"]
                "mapsforge-poi" -> strings["phase.mapsforge_poi"]
                "mapsforge-poi-schema-v3" -> strings["phase.mapsforge_poi"]
                "poi-convert" -> strings["phase.poi_convert"]
                "poi-filter" -> strings["phase.poi_filter"]
                "poi-merge" -> strings["phase.poi_merge"]
                "mtci-pbf" -> strings["phase.mtci_pbf"]
                "mtci-pbf-nodes" -> strings["phase.pbf_nodes"]
                "mtci-pbf-ways" -> strings["phase.pbf_ways"]
                "mtci-pbf-relations" -> strings["phase.pbf_relations"]
                "mtci-materialize" -> strings["phase.mtci_materialize"]
                "mtci-select" -> strings["phase.mtci_select"]
                "mtci-materialize-nodes" -> strings["phase.materialize_nodes"]
                "mtci-materialize-ways" -> strings["phase.materialize_ways"]
                "mtci-materialize-relations" -> strings["phase.materialize_relations"]
                "mtci-index" -> strings["phase.mtci_index"]
                "crop" -> strings["phase.crop"]
                "combine-crop" -> strings["phase.combine_crop"]
                "combine-merge" -> strings["phase.combine_merge"]
                "raster-image" -> strings["phase.raster_image"]
                else -> strings["phase.conversion"]
            }
        // Only completed and cached set progress to 1. Started, failed, fallback and unknown
        // statuses leave progress unset.
        return when (values["status"]) {
            "started" -> WorkerProgressUpdate("$phase …", phase = values["phase"])
            "completed" ->
                WorkerProgressUpdate(
                    "$phase · ${strings["progress.completed"]}",
                    progress = 1f,
                    phase = values["phase"],
                )
            "cached" ->
                WorkerProgressUpdate(
                    "$phase · ${strings["progress.cached"]}",
                    progress = 1f,
                    phase = values["phase"],
                )
            "failed" -> WorkerProgressUpdate(strings["progress.failed"], phase = values["phase"])
            "fallback" -> WorkerProgressUpdate(strings["progress.fallback"], phase = values["phase"])
            "running" -> {
                val current = values["current"]?.toLongOrNull()
                val total = values["total"]?.toLongOrNull()
                // A fraction needs both numbers to parse and a positive total. For example,
                // current=250 and total=1000 give 0.25, and a current above the total is clamped
                // to 1.
                val fraction = if (current != null && total != null && total > 0L) (current.toDouble() / total).toFloat().coerceIn(0f, 1f) else null
                val message =
                    buildString {
                        if (fraction != null) {
                            // These requireNotNull calls cannot fail, because a non-null fraction
                            // implies that both values parsed.
                            val base = "$phase · ${requireNotNull(current).formatCount(strings)} / ${requireNotNull(total).formatCount(strings)}"
                            // The percent is truncated, not rounded, so a fraction of 0.999 shows
                            // as 99 %.
                            append("$base (${(fraction * 100).toInt()} %)")
                            // A selected value that is not a number is silently left out here,
                            // while the branch without a fraction shows it raw.
                            values["selected"]?.toLongOrNull()?.let { appendCount(strings("progress.selected", it.formatCount(strings))) }
                        } else {
                            val selected = values["selected"]
                            val seconds = values["elapsedSeconds"]?.toLongOrNull()
                            append(
                                when {
                                    // Without a fraction, a selected value wins over elapsed time.
                                    // For example, elapsedSeconds=125 alone shows as 02:05.
                                    selected != null -> "$phase · ${strings("progress.selected", selected)}"
                                    seconds != null -> "$phase · ${seconds.formatDuration()}"
                                    else -> phase
                                },
                            )
                        }
                    }
                WorkerProgressUpdate(message, fraction, values["phase"])
            }
            else -> WorkerProgressUpdate(phase, phase = values["phase"])
        }
    }

    /**
     * Numbers may contain '.' or ',' as grouping separators, and these are stripped before
     * parsing.
     */
    private val objectProgress = Regex("""(?:Progress: )?(Ways|Relations) ([0-9.,]+) / ([0-9.,]+)""")
    private val writeProgress = Regex("""written ([0-9]+)%""")
    private val unboundedObjectProgress = Regex("""Progress: (Nodes|Ways|Relations) ([0-9.,]+)\s*$""")

    private fun parseLegacy(line: String, strings: AppStrings): WorkerProgressUpdate? {
        // The patterns are checked in a fixed order (writing percent, then bounded counts, then
        // unbounded counts), so a line that matches several of them uses the first.
        writeProgress.find(line)?.let {
            val percent = it.groupValues[1].toInt().coerceIn(0, 100)
            return WorkerProgressUpdate("${strings["progress.writing_mapsforge"]} · $percent %", percent / 100f)
        }
        objectProgress.find(line)?.let { match ->
            val current = normalizedNumber(match.groupValues[2]).toLongOrNull() ?: return null
            val total = normalizedNumber(match.groupValues[3]).toLongOrNull() ?: return null
            if (total <= 0L) return null
            // Integer division truncates, so 1234 of 5000 gives 24 %.
            val percent = ((current * 100) / total).coerceIn(0L, 100L)
            val type =
                if (match.groupValues[1] == "Ways") {
                    strings["progress.ways"]
                } else {
                    strings["progress.relations"]
                }
            return WorkerProgressUpdate(
                "${strings("progress.processing", type)} · " +
                    "${current.formatCount(strings)} / ${total.formatCount(strings)} ($percent %)",
                percent / 100f,
            )
        }
        // A count without a total gives a message that has no progress fraction.
        unboundedObjectProgress.find(line)?.let { match ->
            val current = normalizedNumber(match.groupValues[2]).toLongOrNull() ?: return null
            val type =
                when (match.groupValues[1]) {
                    "Nodes" -> strings["progress.nodes"]
                    "Ways" -> strings["progress.ways"]
                    else -> strings["progress.relations"]
                }
            return WorkerProgressUpdate(
                "${strings("progress.processing", type)} · ${current.formatCount(strings)}",
                progress = null,
            )
        }
        return null
    }

    /**
     * Seconds render as minutes:seconds, and minutes are not rolled into hours, so 3725 gives
     * 62:05.
     */
    private fun Long.formatDuration(): String = "%02d:%02d".format(this / 60, this % 60)

    /**
     * The locale supplies the grouping separator, so 1234567 becomes 1.234.567 under a German
     * locale.
     */
    private fun Long.formatCount(strings: AppStrings): String = String.format(strings.language.locale, "%,d", this)

    /**
     * Both separators are removed, so decimals are not kept: "1.234,5" becomes 12345.
     */
    private fun normalizedNumber(value: String): String = value.replace(".", "").replace(",", "")

    private fun StringBuilder.appendCount(value: String) {
        append(" · ")
        append(value)
    }
}
