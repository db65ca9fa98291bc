/*
 * Parses a strict UTF-8 update catalog, one tab-separated record per line, into an
 * AppUpdateCatalog. Single-value header records set the schema, locale and latest version. Release
 * records fill an insertion-ordered map, and change records attach to a release declared on an
 * earlier line. After the scan, cross-record checks run and each builder is turned into an
 * immutable release. Any rule violation throws instead of returning partial data.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

internal object AppUpdateCatalogParser {
    /**
     * Upper size bound checked first in parse: 256 * 1024 = 262144 bytes.
     */
    const val MAX_CATALOG_BYTES = 256 * 1024

    private const val CATALOG_SCHEMA_VERSION = 1
    private const val MAX_RELEASES = 100
    private const val MAX_CHANGES_PER_RELEASE = 20
    private const val MAX_LINE_LENGTH = 4096
    private const val MAX_TITLE_LENGTH = 160
    private const val MAX_TEXT_LENGTH = 1_000
    /**
     * Checks only the digit layout, not whether the date exists on the calendar.
     */
    private val DATE_PATTERN = Regex("\\d{4}-\\d{2}-\\d{2}")

    fun parse(bytes: ByteArray, expectedLocale: String): AppUpdateCatalog {
        require(bytes.isNotEmpty() && bytes.size <= MAX_CATALOG_BYTES) { "Update catalog size is invalid." }
        // REPORT makes decode throw a CharacterCodingException on invalid UTF-8 instead of
        // silently inserting replacement characters.
        val decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val text = decoder.decode(ByteBuffer.wrap(bytes)).toString()
        require('\u0000' !in text) { "Update catalog contains a NUL character." }

        var schemaVersion: Int? = null
        var locale: String? = null
        var latestVersion: AppVersion? = null
        // Insertion order is kept, so the returned releases list follows file order, not version
        // order.
        val releases = LinkedHashMap<AppVersion, ReleaseBuilder>()

        text.lineSequence().forEachIndexed { index, rawLine ->
            val line = rawLine.removeSuffix("\r")
            // Skipped lines are not length-checked, so an overlong comment line is accepted.
            if (line.isBlank() || line.startsWith('#')) return@forEachIndexed
            require(line.length <= MAX_LINE_LENGTH) { "Update catalog line ${index + 1} is too long." }
            // Split keeps empty fields, so "locale" followed by a tab yields two fields with an
            // empty value.
            val fields = line.split('\t')
            when (fields.first()) {
                "schemaVersion" -> {
                    require(fields.size == 2 && schemaVersion == null)
                    // A non-numeric value leaves this null, which the schema check after the loop
                    // then rejects.
                    schemaVersion = fields[1].toIntOrNull()
                }
                "locale" -> {
                    require(fields.size == 2 && locale == null)
                    locale = fields[1]
                }
                "latestVersion" -> {
                    require(fields.size == 2 && latestVersion == null)
                    latestVersion = requireNotNull(AppVersion.parse(fields[1]))
                }
                "release" -> {
                    // The count is checked before insertion, so at most 100 releases are kept.
                    require(fields.size == 5 && releases.size < MAX_RELEASES)
                    val version = requireNotNull(AppVersion.parse(fields[1]))
                    require(version !in releases)
                    require(DATE_PATTERN.matches(fields[2]))
                    require(fields[3].length in 1..MAX_TITLE_LENGTH)
                    require(fields[4].length in 1..MAX_TEXT_LENGTH)
                    releases[version] = ReleaseBuilder(
                        releaseDate = fields[2],
                        title = fields[3],
                        summary = fields[4],
                    )
                }
                "change" -> {
                    require(fields.size == 3)
                    val version = requireNotNull(AppVersion.parse(fields[1]))
                    // A change must refer to a release declared on an earlier line.
                    val release = requireNotNull(releases[version])
                    require(fields[2].length in 1..MAX_TEXT_LENGTH)
                    require(release.changes.size < MAX_CHANGES_PER_RELEASE)
                    release.changes += fields[2]
                }
                else -> throw IllegalArgumentException("Unknown update catalog record on line ${index + 1}.")
            }
        }

        // These checks need the whole file, because records may appear in any order apart from
        // changes following their release.
        require(schemaVersion == CATALOG_SCHEMA_VERSION)
        require(locale == expectedLocale)
        val latest = requireNotNull(latestVersion)
        require(releases.isNotEmpty() && latest in releases)
        // The declared latest version must also be the highest release version.
        require(releases.keys.maxOrNull() == latest)

        return AppUpdateCatalog(
            locale = expectedLocale,
            latestVersion = latest,
            releases = releases.map { (version, release) ->
                require(release.changes.isNotEmpty())
                AppUpdateRelease(
                    version = version,
                    releaseDate = release.releaseDate,
                    title = release.title,
                    summary = release.summary,
                    changes = release.changes.toList(),
                )
            },
        )
    }

    private data class ReleaseBuilder(
        val releaseDate: String,
        val title: String,
        val summary: String,
        val changes: MutableList<String> = mutableListOf(),
    )
}
