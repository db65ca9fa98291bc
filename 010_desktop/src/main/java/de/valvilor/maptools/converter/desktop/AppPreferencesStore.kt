/*
 * Keeps preferences in a properties file under a settings folder of the application directory.
 * `load` does not fail on a missing or unreadable file: it ignores read errors, and each missing
 * or unknown key falls back on its own, language to the system locale and unit to METRIC. `save`
 * writes a sibling temporary file first and then moves it over the target.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.Properties

object AppPreferencesStore {
    private const val LANGUAGE_KEY = "language"
    private const val MEASUREMENT_SYSTEM_KEY = "measurementSystem"

    /**
     * Made absolute and normalized, so the result always has a parent, e.g. directory "app" gives
     * <absolute>/app/settings/preferences.properties.
     */
    fun settingsFile(applicationDirectory: Path = PlatformDirectories.applicationDirectory()): Path =
        applicationDirectory.toAbsolutePath().normalize()
            .resolve("settings")
            .resolve("preferences.properties")

    fun load(
        file: Path = settingsFile(),
        systemLocale: Locale = Locale.getDefault(),
    ): AppPreferences {
        val properties = Properties()
        if (Files.isRegularFile(file)) {
            // Read failures are discarded here, so a corrupt file leads to the same defaults as a
            // missing one.
            runCatching { Files.newInputStream(file).use(properties::load) }
        }
        // A missing key gives a null property, which fromTag turns into null and so into the
        // system-locale fallback.
        val language = AppLanguage.fromTag(properties.getProperty(LANGUAGE_KEY))
            ?: AppLanguage.systemDefault(systemLocale)
        val unit = MeasurementSystem.fromPersistedValue(properties.getProperty(MEASUREMENT_SYSTEM_KEY))
            ?: MeasurementSystem.METRIC
        return AppPreferences(language, unit)
    }

    fun save(
        preferences: AppPreferences,
        file: Path = settingsFile(),
    ) {
        // Throws IllegalArgumentException for a path with no parent; the default settingsFile path
        // always has one.
        val directory = requireNotNull(file.parent)
        Files.createDirectories(directory)
        // The temporary file sits in the same directory, e.g. preferences.properties.tmp, so the
        // final move stays within one directory.
        val temporary = file.resolveSibling("${file.fileName}.tmp")
        val properties = Properties().apply {
            setProperty(LANGUAGE_KEY, preferences.language.tag)
            setProperty(MEASUREMENT_SYSTEM_KEY, preferences.measurementSystem.persistedValue)
        }
        Files.newOutputStream(temporary).use {
            properties.store(it, "Example Studio MapTools Converter portable preferences")
        }
        // Fall back to a plain move where an atomic move is not possible.
        runCatching {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.getOrElse {
            // If this move also fails, the exception reaches the caller and the temporary file
            // stays behind.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
