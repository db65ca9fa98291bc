/*
 * Loads a tab-separated translation table from the classpath once, on first use, and serves
 * per-language string maps from it. The header must be key followed by each AppLanguage tag in
 * enum order, and every row needs a non-blank value for every language. Any violation throws while
 * loading.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.charset.StandardCharsets

internal object LocalizationCatalog {
    private const val RESOURCE = "/i18n/translations.tsv"

    private val languageColumns = AppLanguage.entries.map { it.tag }
    private val translations: Map<AppLanguage, Map<String, String>> by lazy { load() }

    fun strings(language: AppLanguage): AppStrings = AppStrings(language, translations.getValue(language))

    /**
     * A missing key comes back as the key wrapped in brackets rather than failing.
     */
    fun englishValue(key: String): String = translations.getValue(AppLanguage.ENGLISH)[key] ?: "[$key]"

    internal fun keys(language: AppLanguage): Set<String> = translations.getValue(language).keys

    private fun load(): Map<AppLanguage, Map<String, String>> {
        val input = LocalizationCatalog::class.java.getResourceAsStream(RESOURCE)
            ?: throw IllegalArgumentException("Missing localization resource $RESOURCE")
        val rows = input.bufferedReader(StandardCharsets.UTF_8)
            .use { it.readLines() }
            .filter { it.isNotBlank() && !it.startsWith('#') }
        require(rows.isNotEmpty()) { "Localization resource is empty" }
        val header = rows.first().split('\t')
        require(header.first() == "key") { "First localization column must be 'key'" }
        require(header.drop(1) == languageColumns) {
            "Localization languages do not match AppLanguage: ${header.drop(1)}"
        }

        val result = AppLanguage.entries.associateWith { mutableMapOf<String, String>() }
        rows.drop(1).forEachIndexed { rowIndex, row ->
            val columns = row.split('\t')
            // Row numbers in messages count the header as 1 and skip dropped lines, so they may
            // differ from file line numbers.
            require(columns.size == header.size) {
                "Localization row ${rowIndex + 2} has ${columns.size} columns; expected ${header.size}"
            }
            val key = columns.first().trim()
            require(key.isNotEmpty()) { "Localization row ${rowIndex + 2} has an empty key" }
            AppLanguage.entries.forEachIndexed { languageIndex, language ->
                // Escaped "\n" sequences in the file become real line breaks
                val value = columns[languageIndex + 1].replace("\\n", "\n")
                require(value.isNotBlank()) { "Missing $key translation for ${language.tag}" }
                // put returns the previous value, so a key seen twice fails here.
                require(result.getValue(language).put(key, value) == null) {
                    "Duplicate localization key $key"
                }
            }
        }
        return result
    }
}
