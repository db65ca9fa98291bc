/*
 * Kotlin property names over jts-core (org.locationtech.jts:jts-core) geometry getters, as the
 * map libraries import them.
 */
package org.locationtech.jts.geom

val Envelope.minX: Double get() = getMinX()

val Envelope.maxX: Double get() = getMaxX()

val Envelope.minY: Double get() = getMinY()

val Envelope.maxY: Double get() = getMaxY()

val Envelope.width: Double get() = getWidth()

val Envelope.height: Double get() = getHeight()

val Polygon.exteriorRing: LinearRing get() = getExteriorRing()

val Geometry.numPoints: Int get() = getNumPoints()
