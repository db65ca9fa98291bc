/*
 * Checks that rectangle, circle and polygon regions round-trip unchanged through
 * SelectionRegionTextCodec's text form, and that an untagged entry reads as a rectangle. It also
 * checks that empty or short region text throws IllegalArgumentException.
 */
package de.valvilor.maptools.converter.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SelectionRegionTextCodecTest {
    @Test
    fun `rectangles, circles and polygons survive the text form`() {
        val regions = listOf(
            GeoRectangleRegion(GeoBounds(5.0, 47.0, 15.0, 55.0)),
            GeoCircleRegion(50.0, 8.0, 10.0),
            GeoPolygonRegion(listOf(GeoCoordinate(50.0, 8.0), GeoCoordinate(50.5, 8.2), GeoCoordinate(50.1, 8.9))),
        )
        val text = SelectionRegionTextCodec.encode(regions)
        // The comparison is by equals, so it relies on the region types comparing by value.
        assertEquals(regions, SelectionRegionTextCodec.decode(text))
        // An untagged entry is a west,south,east,north rectangle.
        assertEquals(listOf(regions.first()), SelectionRegionTextCodec.decode("5.0,47.0,15.0,55.0"))
    }

    @Test
    fun `malformed region text is rejected`() {
        assertFailsWith<IllegalArgumentException> { SelectionRegionTextCodec.decode("") }
        // The circle sample above has three numbers; with only two this entry must be rejected.
        assertFailsWith<IllegalArgumentException> { SelectionRegionTextCodec.decode("c,50.0,8.0") }
        // Two coordinate pairs describe only two points, fewer than the three of the polygon
        // sample, and must be rejected.
        assertFailsWith<IllegalArgumentException> { SelectionRegionTextCodec.decode("p,50.0,8.0,50.5,8.2") }
    }
}
