package de.valvilor.maptools.converter.core.preview

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.SampleFiles
import de.valvilor.maptools.converter.core.pbf.OsmXmlPbfConverter
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class PreviewRepositoryTest {
    @TempDir
    lateinit var directory: Path

    @Test
    fun `a PBF preview holds classified lines and labels and is cached`() {
        val xml = Files.writeString(directory.resolve("sample.osm"), SampleFiles.OSM_XML)
        val pbf = directory.resolve("sample.osm.pbf")
        OsmXmlPbfConverter.convert(xml, InputFormat.OSM_XML, pbf)
        val bounds = GeoBounds(8.0, 50.0, 8.1, 50.1)

        val built = PreviewRepository.loadOrBuild(pbf, bounds, directory.resolve("cache"))
        assertFalse(built.loadedFromCache)
        // The primary road and the residential ring (as way and as multipolygon member only once).
        assertEquals(
            listOf(PreviewFeatureClass.MAJOR_ROAD, PreviewFeatureClass.URBAN_AREA),
            built.dataset.polylines.map { it.featureClass },
        )
        // Node 4 is a POI kept by the id sampling; its name is no place name, so it gets no label.
        assertEquals(listOf(PreviewFeatureClass.POI), built.dataset.points.map { it.featureClass })
        assertEquals(listOf("Alpha", "Hauptstrasse"), built.dataset.labels.map { it.text })

        val cached = PreviewRepository.loadOrBuild(pbf, bounds, directory.resolve("cache"))
        assertTrue(cached.loadedFromCache)
        assertEquals(built.dataset.labels, cached.dataset.labels)
    }
}
