package de.valvilor.maptools.converter.desktop

/**
 * With two tile axes this gives 8 × 8 = 64 samples per zoom level.
 */
private const val TILE_SAMPLES_PER_AXIS_AND_ZOOM = 8
