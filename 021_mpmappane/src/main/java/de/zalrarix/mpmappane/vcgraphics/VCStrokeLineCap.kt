/*
 * How the open ends of a stroke are drawn; strokeStyle defaults to Butt.
 */
package de.zalrarix.mpmappane.vcgraphics

enum class VCStrokeLineCap {
    Butt, Round, Square
}
