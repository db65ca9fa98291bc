/*
 * How stroke segments meet at corners; strokeStyle defaults to Miter.
 */
package de.zalrarix.mpmappane.vcgraphics

enum class VCStrokeLineJoin {
    Miter, Round, Bevel
}
