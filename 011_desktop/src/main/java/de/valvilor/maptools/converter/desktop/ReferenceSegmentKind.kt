/*
 * Lists the kinds of reference segment. In the collector, only AREA changes the rules, by raising
 * the minimum to four points.
 */
package de.valvilor.maptools.converter.desktop

enum class ReferenceSegmentKind {
    TRACK,
    ROUTE,
    AREA,
}
