/*
 * Pairs the chosen UI language with the measurement system as one value that AppPreferencesStore
 * loads and saves.
 */
package de.valvilor.maptools.converter.desktop

data class AppPreferences(
    val language: AppLanguage,
    val measurementSystem: MeasurementSystem,
)
