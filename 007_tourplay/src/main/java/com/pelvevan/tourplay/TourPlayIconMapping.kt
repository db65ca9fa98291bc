/*
 * Builds two lookup tables from four "key=value" text blobs: sprite sheets and single-sprite
 * portraits. The two fumbbl blobs are merged into one url-to-path map. Each tourplay line then
 * resolves its url through that map and registers the path under every comma-separated position it
 * lists. Keys are normalized so that lookups ignore case and punctuation, and getSprite and
 * getPortrait try the roster-qualified key before the bare position key. Lookups return null until
 * initialize has run.
 */
package com.pelvevan.tourplay

import com.pelvevan.engine.sprites.SingleSprite
import com.pelvevan.engine.sprites.SpriteSheet
import java.util.Locale

/**
 * Parses fumbbl icon mappings into icon lookups keyed by position or by
 * "roster/position".
 *
 * The fumbbl icon mappings hold one "<url>=<path>" line per icon. The
 * tourplay icon sets and portraits then list, per url, the comma separated
 * roster/position entries that use that icon.
 */
class TourPlayIconMapping {
/**
 * Keyed by normalized "roster/position" or by bare position; a later line for the same key
 * replaces the earlier sheet.
 */
private val sprites = mutableMapOf<String, SpriteSheet>()
private val portraits = mutableMapOf<String, SingleSprite>()
    /**
     * A second call adds to and overwrites the existing tables rather than clearing them.
     */
    fun initialize(fumbblIcons: String, fumbblExtraIcons: String, tourPlayIconSets: String, tourPlayPortraits: String) {
        val fumbblPaths: MutableMap<String, String> = mutableMapOf()
        fumbblIcons.lineSequence().forEach { entry ->
            val entry = entry.trim()
            if (entry.isEmpty() || entry.startsWith("#")) return@forEach
            val separator = entry.indexOf('=')
            // Lines without '=' are skipped; only the first '=' splits, so a path may itself
            // contain '='.
            if (separator == -1) return@forEach
            val url = entry.substring(0, separator)
            val path = entry.substring(separator + 1)
            fumbblPaths[url] = path
        }

        // These lines are parsed after the main icons, so an extra icon with the same url
        // overrides the main path.
        fumbblExtraIcons.lineSequence().forEach { entry ->
            val entry = entry.trim()
            if (entry.isEmpty() || entry.startsWith("#")) return@forEach
            val separator = entry.indexOf('=')
            if (separator == -1) return@forEach
            val url = entry.substring(0, separator)
            val path = entry.substring(separator + 1)
            fumbblPaths[url] = path
        }

        tourPlayIconSets.lineSequence().forEach { entry ->
            val entry = entry.trim()
            if (entry.isEmpty() || entry.startsWith("#")) return@forEach
            val separator = entry.indexOf('=')
            if (separator == -1) return@forEach
            val url = entry.substring(0, separator)
            val positions = entry.substring(separator + 1)
            // Urls found in neither fumbbl blob are dropped silently, along with all the positions
            // listed for them.
            val path = fumbblPaths[url] ?: return@forEach
            positions.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { position ->
                val key = keyOf(position)
                // A new sheet is created for each position, even when several positions share one
                // path.
                sprites[key] = SpriteSheet.ini(path)
            }
        }

        tourPlayPortraits.lineSequence().forEach { entry ->
            val entry = entry.trim()
            if (entry.isEmpty() || entry.startsWith("#")) return@forEach
            val separator = entry.indexOf('=')
            if (separator == -1) return@forEach
            val url = entry.substring(0, separator)
            val positions = entry.substring(separator + 1)
            val path = fumbblPaths[url] ?: return@forEach
            positions.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { position ->
                val key = keyOf(position)
                portraits[key] = SingleSprite.ini(path)
            }
        }
    }

    /**
     * Gets the sprite for the given [roster] and [position].
     * Falls back to a roster-agnostic mapping.
     */
    fun getSprite(roster: String, position: String): SpriteSheet? = lookup(sprites, roster, position)

    fun getPortrait(roster: String, position: String): SingleSprite? = lookup(portraits, roster, position)

    /**
     * Example: roster "Human" and position "Blitzer" first try "human/blitzer", then "blitzer",
     * which only matches entries listed without a roster.
     */
    private fun <T> lookup(icons: Map<String, T>, roster: String, position: String): T? = icons[keyOf(roster, position)] ?: icons[keyOf(position)]

    /**
     * Calls [onMapping] with the normalized "key" and image "path"
     * for every listed position that can be resolved through [fumbblPaths].
     * Positions of unresolvable urls are skipped.
     */
    private fun forEachMapping(file: String, fumbblPaths: Map<String, String>, onMapping: (String, String) -> Unit) {
        file.lineSequence().forEach { raw ->
            val entry = raw.trim()
            if (entry.isEmpty() || entry.startsWith("#")) return@forEach
            val separator = entry.indexOf('=')
            if (separator == -1) return@forEach
            val url = entry.substring(0, separator)
            val positions = entry.substring(separator + 1)
            val path = fumbblPaths[url] ?: return@forEach
            positions.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { position ->
                onMapping(keyOf(position), path)
            }
        }
    }



    /**
     * Splits at the first '/' only, so "Dark Elf/Witch Elf" becomes "darkelf/witchelf" and "a/b/c"
     * becomes "a/bc".
     */
    private fun keyOf(entry: String): String {
        val separator = entry.indexOf('/')
        return if (separator == -1) {
            normalize(entry)
        } else {
            val roster = entry.substring(0, separator)
            val position = entry.substring(separator + 1)
            keyOf(roster, position)
        }
    }



    private fun keyOf(roster: String, position: String): String {
        return "${normalize(roster)}/${normalize(position)}"
    }

    /**
     * Keeps only letters and digits, so "Witch-Elf" and "witch elf" both become "witchelf"; a name
     * made only of punctuation yields an empty string.
     */
    private fun normalize(name: String): String {
        val filtered = StringBuilder()
        for (element in name) {
            if (element.isLetterOrDigit()) {
                filtered.append(element)
            }
        }
        // Locale.ROOT makes the lowercasing independent of the device locale.
        return filtered.toString().lowercase(Locale.ROOT)
    }



    /**
     * Calls [onEntry] with the key and value for every "key=value" line in
     * [file], skipping empty lines and comments.
     */
    private fun forEachEntry(file: String, onEntry: (key: String, value: String) -> Unit) {
        // Uses the same line rules as initialize: each line is trimmed, blank lines and lines
        // starting with '#' are skipped, and the first '=' separates key from value.
        file.lineSequence().forEach { raw ->
            val entry = raw.trim()
            if (entry.isEmpty() || entry.startsWith("#")) return@forEach
            val separator = entry.indexOf('=')
            if (separator == -1) return@forEach
            onEntry(entry.substring(0, separator), entry.substring(separator + 1))
        }
    }
}
