/*
 * Gathers the app's version, its developer and legal link constants, and the functions that build
 * language-specific update catalogue and download page addresses from one website host.
 */
package de.valvilor.maptools.converter.desktop

internal object AppMetadata {
    /**
     * A missing, blank or whitespace-only system property counts as unset, so the fixed fallback
     * label is used instead of an empty version.
     */
    val version: String = System.getProperty("maptools.version")
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: "Entwicklung"
    const val DEVELOPER = "Example Studio"
    const val WEBSITE_HOST = "www.example-studio.example"
    private const val CONVERTER_WEBSITE_URL = "https://$WEBSITE_HOST/app/maptools-converter"
    const val DEVELOPER_URL = "https://$WEBSITE_HOST/"
    const val ANDROID_APP_URL = "https://$WEBSITE_HOST/app/maptools/"
    const val SOFTWARE_LICENSE = "GPL-3.0-only"
    const val SOFTWARE_LICENSE_URL = "https://www.gnu.org/licenses/gpl-3.0.html"
    const val IMPRINT_URL = "https://$WEBSITE_HOST/app/maptools/impressum.html"
    const val PRIVACY_URL = "https://$WEBSITE_HOST/app/maptools/datenschutz.html"
    const val LICENSES_URL = "https://$WEBSITE_HOST/app/maptools/lizenzen.html"
    const val SUPPORT_EMAIL = "support@example-studio.example"
    const val SUPPORT_MAIL_URL = "mailto:$SUPPORT_EMAIL"

    /**
     * The catalogue base can be pointed elsewhere with the maptools.updateCatalogBaseUrl property,
     * e.g. a local server for trials.
     */
    fun updateCatalogUrl(language: AppLanguage): String =
        "${updateCatalogBaseUrl()}/locales/${language.websiteLanguage()}.tsv"

    /**
     * Trailing slashes are stripped, so appending the locales path never produces a double slash;
     * a blank override falls back to the built-in base.
     */
    private fun updateCatalogBaseUrl(): String =
        System.getProperty("maptools.updateCatalogBaseUrl")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
            ?: "$CONVERTER_WEBSITE_URL/updates/v1"

    /**
     * German gets no language segment in the path, while every other language puts its website
     * code before the downloads fragment.
     */
    fun downloadPageUrl(language: AppLanguage): String =
        if (language == AppLanguage.GERMAN) {
            "$CONVERTER_WEBSITE_URL/#converter-downloads"
        } else {
            "$CONVERTER_WEBSITE_URL/${language.websiteLanguage()}/#converter-downloads"
        }

    /**
     * Returns the same code that the catalogue path uses.
     */
    fun updateCatalogLocale(language: AppLanguage): String = language.websiteLanguage()

    /**
     * English maps to "en"; every other language uses its own tag unchanged.
     */
    private fun AppLanguage.websiteLanguage(): String =
        if (this == AppLanguage.ENGLISH) "en" else tag
}
