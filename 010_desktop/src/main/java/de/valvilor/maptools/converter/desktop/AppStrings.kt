/*
 * Looks up UI text by key and falls back to the English catalog for keys missing in this language;
 * invoke also fills in numbered placeholders.
 */
package de.valvilor.maptools.converter.desktop

class AppStrings(
    val language: AppLanguage,
    private val values: Map<String, String>,
) {
    operator fun get(key: String): String =
        values[key] ?: LocalizationCatalog.englishValue(key)

    /**
     * Placeholders are replaced in index order, e.g. "{0} of {1}" with (3, 5) gives "3 of 5".
     */
    operator fun invoke(key: String, vararg arguments: Any): String {
        var value = get(key)
        arguments.forEachIndexed { index, argument ->
            value = value.replace("{$index}", argument.toString())
        }
        return value
    }
}
