/*
 * Holds the counts from a POI filter run: records read and records kept.
 */
package de.valvilor.maptools.converter.worker

data class PoiFilterReport(val sourceCount: Long, val selectedCount: Long)
