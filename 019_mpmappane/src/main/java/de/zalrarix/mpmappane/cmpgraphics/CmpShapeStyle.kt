/*
 * Carries a ShapeStyle as the VCShapeStyle that fillStyle and strokeStyle return.
 */
package de.zalrarix.mpmappane.cmpgraphics

import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

internal class CmpShapeStyle(
    val nativeShapeStyle: ShapeStyle
) : VCShapeStyle
