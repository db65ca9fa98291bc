package de.zalrarix.mpmappane.vcgraphics

/**
 * A fill or stroke style, made by [VCGraphics.fillStyle] or [VCGraphics.strokeStyle].
 */
interface VCShapeStyle
