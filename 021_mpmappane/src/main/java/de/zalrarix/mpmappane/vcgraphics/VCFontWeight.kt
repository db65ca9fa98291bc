/*
 * Font weights ordered from lightest to heaviest; VCTextStyle defaults to Normal.
 */
package de.zalrarix.mpmappane.vcgraphics

enum class VCFontWeight {
    Thin, Light, Normal, Medium, SemiBold, Bold, Black
}
