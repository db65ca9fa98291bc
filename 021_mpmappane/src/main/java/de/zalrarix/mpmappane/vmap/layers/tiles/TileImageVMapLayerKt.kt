/*
 * Holds package-wide shared objects: the logger used by the tile classes and a geometry factory.
 */
@file:JvmName("TileImageVMapLayerKt")

package de.zalrarix.mpmappane.vmap.layers.tiles

import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.kts.support.geom.GeometryFactoryExt

internal val log: Logger = logging()

private const val ACC_PIX = 0.5

internal val gf = GeometryFactoryExt()
