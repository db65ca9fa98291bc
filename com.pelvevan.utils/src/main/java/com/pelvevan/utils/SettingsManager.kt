/*
 * Holds string settings in a state flow that starts from the properties file and changes only
 * through update, which copies the map, rewrites the whole file and then publishes the copy.
 * Readers see the current map, and observeBooleanKey maps each published map to one boolean.
 */
package com.pelvevan.utils

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * Persistent key/value store: every change is written at once to [file] (a Java properties file),
 * which is read back on the next start.
 */
class SettingsManager(val file: Path) {
    private val values = MutableStateFlow<Map<String, String>>(read())

    private fun read(): Map<String, String> {
        if (!Files.exists(file)) return emptyMap()
        val properties = Properties()
        Files.newBufferedReader(file).use { properties.load(it) }
        return properties.stringPropertyNames().associateWith { properties.getProperty(it) }
    }

    /**
     * Synchronized so that two writers cannot both copy the same map and lose one change; the file
     * is written before values is set, so a failed write leaves the published map as it was.
     */
    private fun update(change: (MutableMap<String, String>) -> Unit) = synchronized(this) {
        val next = values.value.toMutableMap().also(change)
        val properties = Properties().apply { putAll(next) }
        file.parent?.let { Files.createDirectories(it) }
        Files.newBufferedWriter(file).use { properties.store(it, null) }
        values.value = next
    }

    fun isEmpty(): Boolean = values.value.isEmpty()

    fun clear() = update { it.clear() }

    fun set(key: String, value: String?) = update { if (value == null) it.remove(key) else it[key] = value }

    fun set(key: String, value: Boolean) = set(key, value.toString())

    fun getString(key: String): String? = values.value[key]

    /**
     * toBooleanStrictOrNull accepts only "true" and "false", so "TRUE" or "yes" gives
     * defaultValue.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = values.value[key]?.toBooleanStrictOrNull() ?: defaultValue

    /**
     * The key's value now and after each change.
     */
    fun observeBooleanKey(key: String, defaultValue: Boolean): Flow<Boolean> =
        values.map { it[key]?.toBooleanStrictOrNull() ?: defaultValue }
}
