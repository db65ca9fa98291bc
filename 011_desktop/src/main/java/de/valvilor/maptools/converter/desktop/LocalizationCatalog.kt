/*
 * Builds one key-to-text map per AppLanguage from tab-separated classpath files, on first use, and
 * serves them as AppStrings, English lookups or key sets. Both files fill the same maps. Each file
 * must start with a "key" column followed by the language tags in AppLanguage order. Any short
 * row, empty key, blank text or repeated key throws and stops the load.
 */
package de.valvilor.maptools.converter.desktop

private val resources = listOf(
    "/i18n/translations.tsv",
    "/i18n/update-translations.tsv",
)

private val languageColumns = AppLanguage.entries.map(AppLanguage::tag)

internal object LocalizationCatalog {
    // The first call to any accessor runs load once, and later calls reuse the cached maps.
    private val translations: Map<AppLanguage, Map<String, String>> by lazy(::load)

    fun strings(language: AppLanguage): AppStrings =
        AppStrings(language, translations.getValue(language))

    fun englishValue(key: String): String =
        translations.getValue(AppLanguage.ENGLISH)[key] ?: "[$key]"

    internal fun keys(language: AppLanguage): Set<String> =
        translations.getValue(language).keys

    // Reads the tab-separated resources: a "key" column followed by one column per AppLanguage tag.
    private fun load(): Map<AppLanguage, Map<String, String>> {
        val result = AppLanguage.entries.associateWith { mutableMapOf<String, String>() }
        resources.forEach { resourcePath ->
            val resource = LocalizationCatalog::class.java.getResourceAsStream(resourcePath)
                ?: throw IllegalArgumentException("Missing localization resource $resourcePath")
            val rows = resource.bufferedReader(Charsets.UTF_8)
                .use { it.readLines() }
                .filterNot { it.isBlank() || it.startsWith('#') }
            require(rows.isNotEmpty()) { "Localization resource is empty: $resourcePath" }
            val header = rows.first().split('\t')
            require(header.first() == "key") {
                "First localization column must be 'key' in $resourcePath"
            }
            require(header.drop(1) == languageColumns) {
                "Localization languages do not match AppLanguage in $resourcePath: ${header.drop(1)}"
            }
            rows.drop(1).forEachIndexed { rowIndex, row ->
                val columns = row.split('\t')
                require(columns.size == header.size) {
                    "Localization row ${rowIndex + 2} in $resourcePath has ${columns.size} columns; expected ${header.size}"
                }
                val key = columns.first().trim()
                require(key.isNotEmpty()) { "Localization row ${rowIndex + 2} in $resourcePath has an empty key" }
                AppLanguage.entries.forEachIndexed { languageIndex, language ->
                    // Escaped "\n" sequences in the file become real line breaks.
                    val value = columns[languageIndex + 1].replace("\\n", "\n")
                    require(value.isNotBlank()) { "Missing $key translation for ${language.tag}" }
                    // put returns the earlier value, so non-null means a repeat, even when the
                    // first copy came from the other file.
                    require(result.getValue(language).put(key, value) == null) {
                        "Duplicate localization key $key"
                    }
                }
            }
        }
        return result
    }
}
