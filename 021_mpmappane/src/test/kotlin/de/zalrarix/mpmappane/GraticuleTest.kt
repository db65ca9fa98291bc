/*
 * Checks the graticule helpers and the graticule layer. It covers grid steps and line counts for a
 * given extent, and label text in decimal and degree-minute-second notation. It also covers which
 * display edge a line end faces at a given map rotation, and whether a layer drawn on a pane emits
 * its major-line labels on the border and along the lines.
 */
package de.zalrarix.mpmappane

import de.zalrarix.gis.GIS
import de.zalrarix.mpmappane.vcmap.layers.graticule.GeoBounds
import de.zalrarix.mpmappane.vcmap.layers.graticule.GraticuleMapLayer
import de.zalrarix.mpmappane.vcmap.layers.graticule.GridAxis
import de.zalrarix.mpmappane.vcmap.layers.graticule.GridDeltas
import de.zalrarix.mpmappane.vcmap.layers.graticule.GridLabelEdge
import de.zalrarix.mpmappane.vcmap.layers.graticule.GridLabelMode
import de.zalrarix.mpmappane.vcmap.layers.graticule.GridNotation
import de.zalrarix.mpmappane.vcmap.layers.graticule.createGraticule
import de.zalrarix.mpmappane.vcmap.layers.graticule.edgeFacedAt
import de.zalrarix.mpmappane.vcmap.layers.graticule.gridLabelPrecision
import de.zalrarix.mpmappane.vcmap.layers.graticule.latitudeWithHemisphere
import de.zalrarix.mpmappane.vcmap.layers.graticule.longitudeWithHemisphere
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class GraticuleTest {

    @Test
    fun `the grid is ruled at major and minor steps and labelled in each notation`() {
        val graticule = createGraticule(GeoBounds(0.0, 40.0, 20.0, 60.0), GridNotation.DECIMAL)
        // For a 20° by 20° extent the major step is 10° and the minor step is 2°.
        assertEquals(GridDeltas(10.0, 2.0), graticule.deltas)
        // Meridians at 0, 10 and 20 are listed before parallels at 40, 50 and 60.
        assertEquals(listOf(0.0, 10.0, 20.0, 40.0, 50.0, 60.0), graticule.majorLines.map { it.degrees })
        // Each axis spans 20° in 2° steps, giving 11 positions. Three of them are major, leaving 8
        // minor lines per axis.
        assertEquals(8 + 8, graticule.minorLines.size)

        // A half-degree major step and a ten-minute minor step: the labels need whole minutes.
        val dms = gridLabelPrecision(GridNotation.DMS, GridDeltas(0.5, 1.0 / 6))
        assertEquals("7°30'W", longitudeWithHemisphere(-7.5, dms))
        // The equator gets no hemisphere letter.
        assertEquals("0°00'", latitudeWithHemisphere(0.0, dms))
        val decimal = gridLabelPrecision(GridNotation.DECIMAL, GridDeltas(0.05, 0.01))
        // A 0.01° minor step gives two decimals.
        assertEquals("52.25°N", latitudeWithHemisphere(52.25, decimal))

        // the south end of a meridian and the west end of a parallel face the edge the view turns them to
        val meridian = graticule.majorLines.first { it.axis == GridAxis.MERIDIAN }
        val parallel = graticule.majorLines.first { it.axis == GridAxis.PARALLEL }
        // Each quarter turn of the map moves a line end to the next edge clockwise: bottom, left,
        // top, right.
        assertEquals(
            listOf(GridLabelEdge.BOTTOM, GridLabelEdge.LEFT, GridLabelEdge.TOP, GridLabelEdge.RIGHT),
            listOf(0.0, 90.0, 180.0, -90.0).map { meridian.edgeFacedAt(0, it) },
        )
        assertEquals(
            listOf(GridLabelEdge.LEFT, GridLabelEdge.TOP, GridLabelEdge.RIGHT, GridLabelEdge.BOTTOM),
            listOf(0.0, 90.0, 180.0, -90.0).map { parallel.edgeFacedAt(0, it) },
        )
    }

    @Test
    fun `a self-ruling layer labels its major lines on the border or along the lines`() {
        val pane = VCMapPane(GIS.ellipsoidFactory.WGS84.createGeoCoordinate(10.0, 50.0), 5_000_000.0)
        val layer = GraticuleMapLayer("grid", TestGraphics, 1.0, rulesItself = true)
        // Formatters are set to the helpers tested above, so the expected label texts follow their
        // output.
        layer.formatLongitude = ::longitudeWithHemisphere
        layer.formatLatitude = ::latitudeWithHemisphere
        pane.addLayer("grid", layer)

        fun texts(): List<String> {
            val scope = RecordingDrawScope()
            pane.renderCanvas(scope, pane.mapState.value, pane.mapContentState.value, 96.0, 800.0, 600.0)
            return scope.drawn.map { it.what }.filter { it.startsWith("text ") }.map { it.removePrefix("text ") }
        }
        texts()
        val border = texts()
        // Around 10°E 50°N at 1:5,000,000, both the 10° meridian and the 50° parallel must be
        // labelled. On failure the message lists every text.
        assertTrue("10°E" in border && "50°N" in border, "$border")
        layer.labelMode = GridLabelMode.ALONG_LINE
        layer.notation = GridNotation.DMS
        // Switching to along-line labels in DMS notation must still yield the text 10°E.
        val alongLine = texts()
        assertTrue("10°E" in alongLine, "$alongLine")
    }
}
