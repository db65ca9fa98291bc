/*
 * Names nine toolbar glyphs: the four interaction modes plus five actions.
 */
package de.valvilor.maptools.converter.desktop

enum class MapToolbarGlyph {
    EDIT,
    ADD_RECTANGLE,
    ADD_CIRCLE,
    PAN,
    SELECT_ALL,
    FIT,
    DELETE,
    UNDO,
    REDO,
}
