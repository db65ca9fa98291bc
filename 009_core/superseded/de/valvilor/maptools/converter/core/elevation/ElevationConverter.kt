/*
 * Adds a bounds test that includes points lying exactly on any edge.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds

private fun GeoBounds.contains(longitude: Double, latitude: Double): Boolean =
    longitude in west..east && latitude in south..north
