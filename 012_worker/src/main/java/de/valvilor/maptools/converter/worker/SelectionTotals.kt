/*
 * Immutable value holding three Long counts: nodes, ways and relations.
 */
package de.valvilor.maptools.converter.worker

internal data class SelectionTotals(
    val nodes: Long,
    val ways: Long,
    val relations: Long,
)
