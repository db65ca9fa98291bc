/*
 * Lists the languages the app offers, each with a language tag and its own name for itself, and
 * maps a stored or system tag back to one of them. Lookup tries an exact tag match first and then
 * matches on the language part alone. If neither matches, `fromTag` returns null, and
 * `systemDefault` falls back to ENGLISH.
 */
package de.valvilor.maptools.converter.desktop

import java.util.Locale

enum class AppLanguage(
    val tag: String,
    val nativeName: String,
) {
    ENGLISH("en-GB", "English"),
    GERMAN("de", "Deutsch"),
    FRENCH("fr", "Français"),
    SPANISH("es", "Español"),
    ITALIAN("it", "Italiano"),
    PORTUGUESE("pt", "Português"),
    DUTCH("nl", "Nederlands"),
    POLISH("pl", "Polski"),
    CZECH("cs", "Čeština"),
    TURKISH("tr", "Türkçe"),
    UKRAINIAN("uk", "Українська"),
    JAPANESE("ja", "日本語"),
    KOREAN("ko", "한국어"),
    CHINESE_SIMPLIFIED("zh-Hans", "简体中文"),
    RUSSIAN("ru", "Русский"),
    ROMANIAN("ro", "Română"),
    SWEDISH("sv", "Svenska");

    /**
     * Parsed again on every access; the language part of this locale drives the second lookup in
     * fromTag.
     */
    val locale: Locale
        get() = Locale.forLanguageTag(tag)

    companion object {
        fun fromTag(tag: String?): AppLanguage? {
            // Underscore tags become hyphen tags, so "en_US" turns into "en-US", has no exact
            // match, then matches ENGLISH because both have language "en"; a null tag returns
            // null.
            val normalized = tag?.replace('_', '-') ?: return null
            // Exact tag match first, then a match on the language part alone.
            return entries.firstOrNull { it.tag.equals(normalized, ignoreCase = true) }
                ?: entries.firstOrNull { it.locale.language.equals(Locale.forLanguageTag(normalized).language, ignoreCase = true) }
        }

        fun systemDefault(locale: Locale = Locale.getDefault()): AppLanguage =
            fromTag(locale.toLanguageTag()) ?: ENGLISH
    }
}
