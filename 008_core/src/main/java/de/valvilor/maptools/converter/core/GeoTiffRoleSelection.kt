/*
 * Three role choices for a GeoTiff: AUTO, ELEVATION or ORTHOPHOTO.
 */
package de.valvilor.maptools.converter.core

enum class GeoTiffRoleSelection { AUTO, ELEVATION, ORTHOPHOTO }
