package de.valvilor.maptools.converter.core.mapsforge

/** Interner Schlüssel ohne zwei vollständige Tag-Kopien pro Geometrie zu materialisieren. */
internal data class FeatureKey(val first: Long, val second: Long)
