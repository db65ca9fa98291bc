/*
 * Fetches the raw update catalogue bytes for a language and suspends while doing so.
 */
package de.valvilor.maptools.converter.desktop

internal interface AppUpdateCatalogDownloader {
    suspend fun download(language: AppLanguage): ByteArray
}
