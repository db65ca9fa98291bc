package de.zalrarix.mpmappane.vcmap.map

import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vmap.VMapLayer

/**
 * A layer that VCMapPane draws: it renders itself through the [VCDrawScope] of the backend its
 * [graphics] belongs to.
 */
interface VCMapLayer : VMapLayer {
    val graphics: VCGraphics

    fun render(mapDrawScope: VCDrawScope)
}
