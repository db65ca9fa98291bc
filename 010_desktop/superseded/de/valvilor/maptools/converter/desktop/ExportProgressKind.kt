/*
 * Six plain constants naming export stages, with no data or behaviour attached.
 */
package de.valvilor.maptools.converter.desktop

enum class ExportProgressKind {
    SOURCE,
    PREPARE,
    MAP,
    POI,
    ELEVATION,
    VALIDATE
}
