/*
 * Turns one line of worker output into a WorkerProgressUpdate, or returns null when the line
 * carries no progress. A line without the MTC-WORKER prefix is checked against three patterns in
 * turn: written percent, bounded Ways/Relations counts, then unbounded counts. The first pattern
 * that matches decides the result. A prefixed line is split into key=value attributes. Its phase
 * picks a localized label, and its status picks the message shape and the fraction, which runs
 * from 0 to 1 or is null when progress is indeterminate. The object holds no mutable state.
 */
package de.valvilor.maptools.converter.desktop

/**
 * Wandelt die Fortschrittsausgaben des Workers in menschenlesbare Statustexte um.
 */
object WorkerProgressFormatter {
    /**
     * Keeps only the message text of progressOrNull.
     */
    fun formatOrNull(line: String, strings: AppStrings = LocalizationCatalog.strings(AppLanguage.GERMAN)): String? {
        return progressOrNull(line, strings)?.message
    }

    fun progressOrNull(
        line: String,
        strings: AppStrings = LocalizationCatalog.strings(AppLanguage.GERMAN),
    ): WorkerProgressUpdate? {
        // An early return inside a matching branch ends the whole function, so a match whose
        // numbers fail to parse yields null without trying the later patterns.
        if (!line.startsWith("MTC-WORKER")) {
            writeProgress.find(line)?.let { match ->
                val percent = match.groupValues[1].toInt().coerceIn(0, 100)
                return WorkerProgressUpdate("${strings.get("progress.writing_mapsforge")} · $percent %", percent / 100f)
            }
            objectProgress.find(line)?.let { match ->
                val current = normalizedNumber(match.groupValues[2]).toLongOrNull() ?: return null
                val total = normalizedNumber(match.groupValues[3]).toLongOrNull() ?: return null
                // A zero or negative total yields null instead of dividing by zero.
                if (total <= 0L) return null
                // Integer division truncates, so 1,234 of 5,000 gives 123400 / 5000 = 24 %.
                val percent = ((current * 100) / total).coerceIn(0L, 100L)
                // Any kind other than Ways must be Relations, because the pattern allows only
                // those two.
                val kind = strings.get(if (match.groupValues[1] == "Ways") "progress.ways" else "progress.relations")
                return WorkerProgressUpdate(
                    "${strings("progress.processing", kind)} · ${formatCount(current, strings)} / ${formatCount(total, strings)} ($percent %)",
                    percent / 100f,
                )
            }
            // This pattern matches only when the count ends the line, so there is no total and
            // progress stays null.
            unboundedObjectProgress.find(line)?.let { match ->
                val current = normalizedNumber(match.groupValues[2]).toLongOrNull() ?: return null
                val kind = when (match.groupValues[1]) {
                    "Nodes" -> strings.get("progress.nodes")
                    "Ways" -> strings.get("progress.ways")
                    else -> strings.get("progress.relations")
                }
                return WorkerProgressUpdate(
                    "${strings("progress.processing", kind)} · ${formatCount(current, strings)}",
                    progress = null,
                )
            }
            return null
        }

        // A token without '=' or starting with '=' is dropped. A value may itself contain '='
        // because only the first one splits. With a duplicate key, the last value wins in toMap.
        val attributes = line.substringAfter("MTC-WORKER").trim()
            .split(' ')
            .mapNotNull { token ->
                val separator = token.indexOf('=')
                if (separator <= 0) null else token.substring(0, separator) to token.substring(separator + 1)
            }
            .toMap()
        // A missing or unknown phase falls back to the generic conversion label. Both
        // mapsforge-poi variants share one label.
        val phase = when (attributes["phase"]) {
            "mapsforge-source" -> strings.get("phase.mapsforge_source")
            "combine-merge" -> strings.get("phase.combine_merge")
            "combine-crop" -> strings.get("phase.combine_crop")
            "crop" -> strings.get("phase.crop")
            "mapsforge-map" -> strings.get("phase.mapsforge_map")
            "mapsforge-poi" -> strings.get("phase.mapsforge_poi")
            "mapsforge-poi-schema-v3" -> strings.get("phase.mapsforge_poi")
            "poi-convert" -> strings.get("phase.poi_convert")
            "poi-filter" -> strings.get("phase.poi_filter")
            "poi-merge" -> strings.get("phase.poi_merge")
            "mtci-select" -> strings.get("phase.mtci_select")
            "mtci-materialize" -> strings.get("phase.mtci_materialize")
            "mtci-materialize-nodes" -> strings.get("phase.materialize_nodes")
            "mtci-materialize-ways" -> strings.get("phase.materialize_ways")
            "mtci-materialize-relations" -> strings.get("phase.materialize_relations")
            "mtci-pbf" -> strings.get("phase.mtci_pbf")
            "mtci-pbf-nodes" -> strings.get("phase.pbf_nodes")
            "mtci-pbf-ways" -> strings.get("phase.pbf_ways")
            "mtci-pbf-relations" -> strings.get("phase.pbf_relations")
            "mtci-build" -> strings.get("phase.mtci_build")
            "mtci-index" -> strings.get("phase.mtci_index")
            else -> strings.get("phase.conversion")
        }
        // Cached and completed report 1f and started reports null. Failed and fallback show
        // generic text but keep the raw phase id. Any other status shows only the label.
        return when (attributes["status"]) {
            "started" -> WorkerProgressUpdate("$phase …", null, attributes["phase"])
            "cached" -> WorkerProgressUpdate("$phase · ${strings.get("progress.cached")}", 1f, attributes["phase"])
            "completed" -> WorkerProgressUpdate("$phase · ${strings.get("progress.completed")}", 1f, attributes["phase"])
            "failed" -> WorkerProgressUpdate(strings.get("progress.failed"), phase = attributes["phase"])
            "fallback" -> WorkerProgressUpdate(strings.get("progress.fallback"), phase = attributes["phase"])
            "running" -> {
                // Separators are not stripped here, so "1,000" parses to null.
                val current = attributes["current"]?.toLongOrNull()
                val total = attributes["total"]?.toLongOrNull()
                // The fraction is clamped, so a current value above the total still gives 1.0.
                val progress = if (current != null && total != null && total > 0L) {
                    (current.toDouble() / total.toDouble()).toFloat().coerceIn(0f, 1f)
                } else {
                    null
                }
                val message = when {
                    progress != null -> {
                        // For example, current=250 and total=1000 give 0.25, which becomes 25 %,
                        // shown as "label · 250 / 1,000 (25 %)" with locale grouping.
                        val percent = (progress * 100).toInt()
                        buildString {
                            append(phase)
                            append(" · ")
                            // These calls cannot fail, because a non-null progress implies that
                            // both values were parsed.
                            append(formatCount(requireNotNull(current), strings))
                            append(" / ")
                            append(formatCount(requireNotNull(total), strings))
                            append(" (")
                            append(percent)
                            append(" %)")
                            // A selected count is appended only when it is numeric.
                            attributes["selected"]?.toLongOrNull()?.let {
                                append(" · ")
                                append(strings("progress.selected", formatCount(it, strings)))
                            }
                        }
                    }
                    // Without a fraction, selected is shown as its raw string, without grouping.
                    attributes["selected"] != null -> "$phase · ${strings("progress.selected", attributes["selected"])}"
                    // Elapsed time is used only when neither a fraction nor selected is present.
                    attributes["elapsedSeconds"]?.toLongOrNull() != null -> {
                        "$phase · ${formatDuration(attributes["elapsedSeconds"]!!.toLong())}"
                    }
                    else -> phase
                }
                WorkerProgressUpdate(message, progress, attributes["phase"])
            }
            else -> WorkerProgressUpdate(phase, phase = attributes["phase"])
        }
    }

    /**
     * Minutes are not capped at 60, so 3725 seconds gives "62:05".
     */
    private fun formatDuration(seconds: Long): String =
        "%02d:%02d".format(seconds / 60, seconds % 60)

    /**
     * The grouping separator follows strings.language.locale.
     */
    private fun formatCount(value: Long, strings: AppStrings): String =
        "%,d".format(strings.language.locale, value)

    /**
     * The prefix is optional, so a bare "Ways 10 / 20" also matches. Counts may contain '.' or ','
     * as separators.
     */
    private val objectProgress = Regex("""(?:Progress: )?(Ways|Relations) ([0-9.,]+) / ([0-9.,]+)""")
    private val unboundedObjectProgress = Regex("""Progress: (Nodes|Ways|Relations) ([0-9.,]+)\s*$""")
    /**
     * Only plain digits are accepted.
     */
    private val writeProgress = Regex("""written ([0-9]+)%""")

    // Strips thousands separators so the count can be parsed as a Long.
    private fun normalizedNumber(value: String): String =
        value.replace(".", "").replace(",", "")
}
