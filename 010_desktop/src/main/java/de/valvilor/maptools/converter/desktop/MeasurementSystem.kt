/*
 * Names the two unit systems and their stored strings; lookup ignores case and returns null when
 * nothing matches.
 */
package de.valvilor.maptools.converter.desktop

enum class MeasurementSystem(val persistedValue: String) {
    METRIC("metric"),
    IMPERIAL("imperial");

    companion object {
        fun fromPersistedValue(value: String?): MeasurementSystem? = entries.firstOrNull {
            it.persistedValue.equals(value, ignoreCase = true)
        }
    }
}
