/*
 * Lists the stage kinds an export progress plan can contain.
 */
package de.valvilor.maptools.converter.desktop

enum class ExportProgressKind { SOURCE, PREPARE, MAP, POI, ELEVATION, RASTER_IMAGE, VALIDATE, PACKAGE }
