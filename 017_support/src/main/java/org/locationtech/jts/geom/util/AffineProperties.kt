/*
 * Kotlin property names over jts-core (org.locationtech.jts:jts-core) affine transformation
 * getters, as the map libraries import them.
 */
package org.locationtech.jts.geom.util

val AffineTransformation.matrixEntries: DoubleArray get() = getMatrixEntries()

val AffineTransformation.inverse: AffineTransformation get() = getInverse()

val AffineTransformationBuilder.transformation: AffineTransformation? get() = getTransformation()
