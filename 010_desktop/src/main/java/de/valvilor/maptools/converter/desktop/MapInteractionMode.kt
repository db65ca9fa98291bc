/*
 * Lists the four modes the map's pointer interaction can take.
 */
package de.valvilor.maptools.converter.desktop

enum class MapInteractionMode {
    EDIT,
    ADD_RECTANGLE,
    ADD_CIRCLE,
    PAN,
}
