package de.valvilor.maptools.converter.core

/** Mapsforge writer processing mode, as passed to the writer's `type=` option. */
enum class MapsforgeProcessorType(val cliValue: String) {
    RAM("ram"),
    HD("hd");

    companion object {
        fun fromCliValue(value: String): MapsforgeProcessorType =
            entries.firstOrNull { it.cliValue == value.lowercase() }
                ?: throw IllegalArgumentException("Unbekannter Mapsforge-Prozessor: $value")
    }
}
