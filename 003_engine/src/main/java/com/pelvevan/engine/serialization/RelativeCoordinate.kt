package com.pelvevan.engine.serialization

import kotlinx.serialization.Serializable

/**
 * Expression of a field coordinate relative to another position on the field
 * but without including a starting point.
 *
 * @param y the vertical offset.
 * @param dist the distance.
 */
@Serializable
data class RelativeCoordinate(val y: Int, val dist: Int)
