/*
 * Checks for a newer release. AppUpdateChecker asks a downloader for the raw catalogue bytes of
 * one language. It parses those bytes with that language's locale and passes the installed version
 * string and the parsed catalogue to resolveAppUpdate. The HTTP downloader runs its blocking
 * request on the IO dispatcher and limits the body size. AppVersion orders releases numerically,
 * with missing trailing parts counting as zero.
 */
package de.valvilor.maptools.converter.desktop

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A release version of dot-separated numbers, e.g. "1.4.2"; "1.4" equals "1.4.0". */
internal class AppVersion private constructor(private val parts: List<Int>) : Comparable<AppVersion> {
    override fun compareTo(other: AppVersion): Int {
        // Shorter versions are padded with zeros. For example, 1.4 against 1.4.1 compares 0 with 1
        // at index 2, so 1.4 is lower.
        for (index in 0 until maxOf(parts.size, other.parts.size)) {
            val difference = parts.getOrElse(index) { 0 }.compareTo(other.parts.getOrElse(index) { 0 })
            if (difference != 0) return difference
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is AppVersion && compareTo(other) == 0

    /**
     * Trailing zeros are dropped so that 1.4 and 1.4.0, which compare equal, also hash alike.
     */
    override fun hashCode(): Int = parts.dropLastWhile { it == 0 }.hashCode()

    /**
     * Prints the parts as parsed, so 1.4 stays 1.4.
     */
    override fun toString(): String = parts.joinToString(".")

    companion object {
        // Allows one to four parts of one to six digits each, so toInt cannot overflow. Signs,
        // letters and empty parts do not match.
        private val PATTERN = Regex("\\d{1,6}(\\.\\d{1,6}){0,3}")

        // Surrounding whitespace is trimmed, and text that does not match the whole pattern gives
        // null. Leading zeros vanish, so 01.2 becomes 1.2.
        fun parse(text: String): AppVersion? =
            text.trim().takeIf(PATTERN::matches)?.let { AppVersion(it.split('.').map(String::toInt)) }
    }
}

internal data class AppUpdateRelease(
    val version: AppVersion,
    val releaseDate: String,
    val title: String,
    val summary: String,
    val changes: List<String>,
)

/** Fetches the catalogue of AppMetadata.updateCatalogUrl over HTTP(S), at most 256 KiB. */
internal class HttpAppUpdateCatalogDownloader(
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build(),
) : AppUpdateCatalogDownloader {
    override suspend fun download(language: AppLanguage): ByteArray = withContext(Dispatchers.IO) {
        val request = HttpRequest.newBuilder(URI(AppMetadata.updateCatalogUrl(language)))
            .timeout(Duration.ofSeconds(20))
            .GET()
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // use closes the body stream even when the status or size check throws.
        response.body().use { body ->
            check(response.statusCode() == 200) { "Update catalog request failed with HTTP ${response.statusCode()}." }
            // One byte past the limit is enough to tell a catalogue that is too large.
            val bytes = body.readNBytes(AppUpdateCatalogParser.MAX_CATALOG_BYTES + 1)
            check(bytes.size <= AppUpdateCatalogParser.MAX_CATALOG_BYTES) { "Update catalog is too large." }
            bytes
        }
    }
}

/** Downloads, parses and resolves the catalogue for one language; any error gives Failed. */
internal class AppUpdateChecker(
    private val downloader: AppUpdateCatalogDownloader = HttpAppUpdateCatalogDownloader(),
) {
    suspend fun check(installedVersion: String, language: AppLanguage): AppUpdateCheckResult =
        try {
            val bytes = downloader.download(language)
            val catalog = AppUpdateCatalogParser.parse(bytes, AppMetadata.updateCatalogLocale(language))
            resolveAppUpdate(installedVersion, catalog)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            AppUpdateCheckResult.Failed
        }
}
