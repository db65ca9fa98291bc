/*
 * Checks a ZIP entry path and returns it unchanged. Each rule is a require, so the first broken
 * one throws IllegalArgumentException. The rules run in order: length and padding, backslashes,
 * absolute or drive forms, null characters, empty or dot segments, then names Windows cannot
 * store.
 */
package de.valvilor.maptools.converter.desktop

internal object MapToolsPackagePath {
    private val WINDOWS_DRIVE = Regex("^[A-Za-z]:")
    private val INVALID_WINDOWS_FILE_CHARS = setOf('<', '>', ':', '"', '|', '?', '*')
    private val RESERVED_WINDOWS_NAMES = buildSet {
        addAll(listOf("CON", "PRN", "AUX", "NUL"))
        (1..9).forEach { number ->
            add("COM$number")
            add("LPT$number")
        }
    }

    fun validate(path: String): String {
        require(path.isNotBlank() && path == path.trim() && path.length <= 1024) {
            "ZIP-Pfade sind leer, enthalten Rand-Leerzeichen oder sind zu lang."
        }
        require(!path.contains('\\')) { "ZIP-Pfade müssen '/' statt Backslashes verwenden: '$path'." }
        require(!path.startsWith('/') && !WINDOWS_DRIVE.matchesAt(path, 0)) {
            "Absolute ZIP-Pfade sind unzulässig: '$path'."
        }
        require(!path.contains('\u0000')) { "ZIP-Pfade dürfen keine Nullzeichen enthalten." }
        val segments = path.split('/')
        // Splitting on '/' turns a doubled or trailing slash into an empty segment, so "a//b" and
        // "a/" fail here.
        require(segments.none { it.isBlank() || it == "." || it == ".." }) { "Unsicherer ZIP-Pfad: '$path'." }
        require(segments.none(::isNonPortableSegment)) { "Nicht portabler ZIP-Pfad: '$path'." }
        return path
    }

    private fun isNonPortableSegment(segment: String): Boolean {
        if (segment.any { it in INVALID_WINDOWS_FILE_CHARS }) return true
        if (segment.endsWith('.') || segment.endsWith(' ')) return true
        // Only the text before the first dot is compared, so "con.txt" and "Aux.tar.gz" count as
        // reserved while "CONSOLE" does not.
        val stem = segment.substringBefore('.').uppercase()
        return stem in RESERVED_WINDOWS_NAMES
    }
}
