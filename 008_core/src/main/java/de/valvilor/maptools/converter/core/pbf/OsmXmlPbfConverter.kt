/*
 * Converts an OSM XML 0.6 file, plain, gzip or bzip2 compressed, into a PBF file by streaming it
 * with StAX. convert first calls inspect, which validates and counts every node, way and relation
 * and takes the bounding box from the node coordinates. It then passes MtciPbfWriter three lazy
 * sequences built by entities, each reopening the file and yielding one element type. Every pass
 * goes through openInput and xmlFactory, and bad input stops the run with an exception from
 * require or error.
 */
package de.valvilor.maptools.converter.core.pbf

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFormat
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import javax.xml.XMLConstants
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamReader
import kotlin.math.max
import kotlin.math.min
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

object OsmXmlPbfConverter {
    fun convert(
        source: Path,
        format: InputFormat,
        output: Path,
    ): OsmXmlConversionReport {
        // The format is checked before the file, so an unsupported format fails even when the path
        // does not exist.
        require(format in XML_FORMATS) { "${format.displayName} ist kein OSM-XML-Format." }
        val normalized = source.toAbsolutePath().normalize()
        require(Files.isRegularFile(normalized)) { "OSM-XML-Datei nicht gefunden: $normalized" }
        // Inspection runs before MtciPbfWriter is called, so a malformed file fails before the
        // writer receives anything, and the writer gets the bounds up front.
        val inspection = inspect(normalized, format)
        // The casts hold because each entities call yields only the class that matches its
        // EntityType.
        val report = MtciPbfWriter.writePrimitives(
            outputPath = output,
            bounds = inspection.bounds,
            nodes = entities(normalized, format, EntityType.NODE).map { it as OsmPreviewNode },
            ways = entities(normalized, format, EntityType.WAY).map { it as OsmPreviewWay },
            relations = entities(normalized, format, EntityType.RELATION).map { it as OsmPreviewRelation },
        )
        // The file is read once more per entity type; the counts must match the inspection pass.
        require(
            report.nodeCount == inspection.nodeCount &&
                report.wayCount == inspection.wayCount &&
                report.relationCount == inspection.relationCount,
        ) { "Die OSM-XML-Datei wurde während der Konvertierung verändert." }
        return OsmXmlConversionReport(
            bounds = inspection.bounds,
            nodeCount = report.nodeCount,
            wayCount = report.wayCount,
            relationCount = report.relationCount,
            output = output,
        )
    }

    private fun inspect(source: Path, format: InputFormat): OsmXmlInspection {
        // The extremes start at opposite infinities, so the first node sets all four of them.
        var minimumLatitude = Double.POSITIVE_INFINITY
        var minimumLongitude = Double.POSITIVE_INFINITY
        var maximumLatitude = Double.NEGATIVE_INFINITY
        var maximumLongitude = Double.NEGATIVE_INFINITY
        var nodeCount = 0L
        var wayCount = 0L
        var relationCount = 0L
        source.withReader(format) { reader ->
            reader.requireRoot()
            while (reader.hasNext()) {
                // Only start tags matter here; text, end tags and reported entity references are
                // skipped.
                if (reader.next() != XMLStreamConstants.START_ELEMENT) continue
                when (reader.localName) {
                    "node" -> {
                        reader.rejectDeleted()
                        val latitude = reader.requiredDouble("lat")
                        val longitude = reader.requiredDouble("lon")
                        require(latitude in -90.0..90.0 && longitude in -180.0..180.0) {
                            "Ein OSM-XML-Knoten besitzt ungültige Koordinaten."
                        }
                        minimumLatitude = min(minimumLatitude, latitude)
                        maximumLatitude = max(maximumLatitude, latitude)
                        minimumLongitude = min(minimumLongitude, longitude)
                        maximumLongitude = max(maximumLongitude, longitude)
                        nodeCount += 1L
                    }
                    "way" -> {
                        reader.rejectDeleted()
                        wayCount += 1L
                    }
                    "relation" -> {
                        reader.rejectDeleted()
                        relationCount += 1L
                    }
                }
                // This runs after every start tag, including nd and tag, although the sum only
                // grows on entity elements; the 1,000,000,001st entity fails.
                val entityCount = nodeCount + wayCount + relationCount
                require(entityCount <= MAX_ENTITIES) {
                    "Die OSM-XML-Datei überschreitet das Sicherheitslimit von $MAX_ENTITIES Objekten."
                }
            }
        }
        require(nodeCount > 0L) { "Die OSM-XML-Datei enthält keine Knoten." }
        // A zero-width or zero-height box is rejected, for example two nodes at (10.0, 20.0) and
        // (10.5, 20.0) share a longitude, so the file fails.
        require(maximumLongitude > minimumLongitude && maximumLatitude > minimumLatitude) {
            "Die OSM-XML-Knoten spannen keine verwendbare Fläche auf."
        }
        return OsmXmlInspection(
            bounds = GeoBounds(
                west = minimumLongitude,
                south = minimumLatitude,
                east = maximumLongitude,
                north = maximumLatitude,
            ),
            nodeCount = nodeCount,
            wayCount = wayCount,
            relationCount = relationCount,
        )
    }

    private fun entities(
        source: Path,
        format: InputFormat,
        type: EntityType,
    ): Sequence<Any> = sequence {
        // The stream is opened only when the consumer starts iterating, and the file and reader
        // are closed once the loop finishes.
        source.openInput(format).use { input ->
            val xml: XMLStreamReader = xmlFactory().createXMLStreamReader(input)
            try {
                xml.requireRoot()
                while (xml.hasNext()) {
                    if (xml.next() != XMLStreamConstants.START_ELEMENT) continue
                    // Elements of other types, and their nd, member and tag children, are skipped.
                    if (xml.localName != type.xmlName) continue
                    xml.rejectDeleted()
                    // Each read method consumes input up to the element's end tag, so the outer
                    // loop resumes after it.
                    yield(
                        when (type) {
                            EntityType.NODE -> xml.readNode()
                            EntityType.WAY -> xml.readWay()
                            EntityType.RELATION -> xml.readRelation()
                        },
                    )
                }
            } finally {
                xml.close()
            }
        }
    }

    private fun XMLStreamReader.readNode(): OsmPreviewNode {
        val id = requiredLong("id")
        val latitude = requiredDouble("lat")
        val longitude = requiredDouble("lon")
        // The coordinates are validated again because this pass parses the file independently of
        // inspect.
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0) {
            "Ein OSM-XML-Knoten besitzt ungültige Koordinaten."
        }
        return OsmPreviewNode(id, latitude, longitude, readTagsToEnd("node"))
    }

    private fun XMLStreamReader.readWay(): OsmPreviewWay {
        val id = requiredLong("id")
        val references = mutableListOf<Long>()
        val tags = linkedMapOf<String, String>()
        while (hasNext()) {
            when (next()) {
                XMLStreamConstants.START_ELEMENT -> when (localName) {
                    "nd" -> {
                        // The check runs before the add, so at most 2,000,000 references fit; the
                        // next one fails.
                        require(references.size < MAX_REFERENCES) { "Ein OSM-Way besitzt zu viele Knotenreferenzen." }
                        references += requiredLong("ref")
                    }
                    "tag" -> readTag(tags)
                }
                // Returning on the way's end tag leaves the reader on that event for the loop in
                // entities.
                XMLStreamConstants.END_ELEMENT -> if (localName == "way") {
                    return OsmPreviewWay(id, references.toLongArray(), tags)
                }
            }
        }
        // Reached only when the document ends inside an unclosed way.
        error("Ein OSM-Way endet unerwartet.")
    }

    private fun XMLStreamReader.readRelation(): OsmPreviewRelation {
        val id = requiredLong("id")
        val members = mutableListOf<OsmRelationMember>()
        val tags = linkedMapOf<String, String>()
        while (hasNext()) {
            when (next()) {
                XMLStreamConstants.START_ELEMENT -> when (localName) {
                    "member" -> {
                        require(members.size < MAX_REFERENCES) { "Eine OSM-Relation besitzt zu viele Mitglieder." }
                        // The type is matched case-sensitively, so any value other than these
                        // three names fails.
                        val memberType = when (requiredString("type")) {
                            "node" -> OsmRelationMemberType.NODE
                            "way" -> OsmRelationMemberType.WAY
                            "relation" -> OsmRelationMemberType.RELATION
                            else -> error("Eine OSM-Relation besitzt einen unbekannten Mitgliedstyp.")
                        }
                        members += OsmRelationMember(
                            id = requiredLong("ref"),
                            type = memberType,
                            role = optionalString("role").orEmpty().bounded("Rolle"),
                        )
                    }
                    "tag" -> readTag(tags)
                }
                XMLStreamConstants.END_ELEMENT -> if (localName == "relation") {
                    return OsmPreviewRelation(id, members, tags)
                }
            }
        }
        error("Eine OSM-Relation endet unerwartet.")
    }

    /**
     * Collects tag children until the end tag named element, so a self-closing node returns an
     * empty map at once.
     */
    private fun XMLStreamReader.readTagsToEnd(element: String): Map<String, String> {
        val tags = linkedMapOf<String, String>()
        while (hasNext()) {
            when (next()) {
                XMLStreamConstants.START_ELEMENT -> if (localName == "tag") readTag(tags)
                XMLStreamConstants.END_ELEMENT -> if (localName == element) return tags
            }
        }
        error("Ein OSM-$element endet unerwartet.")
    }

    private fun XMLStreamReader.readTag(tags: MutableMap<String, String>) {
        // Checked before inserting, so an object can hold 4,096 tags and the 4,097th fails.
        require(tags.size < MAX_TAGS) { "Ein OSM-Objekt besitzt mehr als $MAX_TAGS Tags." }
        val key = requiredString("k").bounded("Tag-Schlüssel")
        val value = requiredString("v").bounded("Tag-Wert")
        // put returns the earlier value for a repeated key, which is how duplicates are caught
        // without a second lookup.
        require(tags.put(key, value) == null) { "Ein OSM-Objekt enthält den Tag '$key' mehrfach." }
    }

    private fun XMLStreamReader.requireRoot() {
        // Only the first start tag is checked, and a missing version attribute fails inside
        // requiredString.
        while (hasNext()) {
            if (next() == XMLStreamConstants.START_ELEMENT) {
                require(localName == "osm") { "Die XML-Datei besitzt kein OSM-Wurzelelement." }
                require(requiredString("version") == "0.6") {
                    "Nur OSM-XML-Schema 0.6 wird unterstützt."
                }
                return
            }
        }
        error("Die OSM-XML-Datei ist leer.")
    }

    private fun XMLStreamReader.rejectDeleted() {
        // Both tests ignore case, and missing attributes pass, so action="DELETE" or
        // visible="False" is rejected while ordinary elements go through.
        require(
            optionalString("action")?.equals("delete", ignoreCase = true) != true &&
                optionalString("visible")?.equals("false", ignoreCase = true) != true,
        ) { "OSM-Änderungs- und Löschobjekte werden nicht als Kartendaten importiert." }
    }

    /**
     * The reader's finally closes the reader before use closes the underlying stream, and this
     * also runs when block throws.
     */
    private fun <T> Path.withReader(format: InputFormat, block: (XMLStreamReader) -> T): T =
        openInput(format).use { input ->
            val xml = xmlFactory().createXMLStreamReader(input)
            try {
                block(xml)
            } finally {
                xml.close()
            }
        }

    private fun Path.openInput(format: InputFormat): InputStream {
        val raw = Files.newInputStream(this)
        val decompressed: InputStream = try {
            when (format) {
                InputFormat.OSM_XML -> raw
                // The gzip stream uses a 128 KiB buffer and reads the header in its constructor,
                // so non-gzip data fails here.
                InputFormat.OSM_XML_GZIP -> GZIPInputStream(raw, 128 * 1024)
                // The true flag makes the bzip2 decoder read concatenated bzip2 streams as one.
                InputFormat.OSM_XML_BZIP2 -> BZip2CompressorInputStream(raw, true)
                else -> error("Kein OSM-XML-Format: $format")
            }
        } catch (error: Throwable) {
            // The raw file handle is closed if a decompressor constructor throws, because no
            // wrapper owns it yet.
            raw.close()
            throw error
        }
        // The cap is set on decompressed bytes, so it limits the expanded size, not the file size.
        return LimitedInputStream(decompressed, MAX_UNCOMPRESSED_BYTES)
    }

    // DTDs and external entities stay disabled so that untrusted files cannot pull in outside content.
    private fun xmlFactory(): XMLInputFactory = XMLInputFactory.newFactory().apply {
        setProperty(XMLInputFactory.SUPPORT_DTD, false)
        setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "")
        setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
        // Entity references are reported as separate events instead of being expanded, and the
        // start-tag loops skip those events.
        setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false)
        setProperty(XMLInputFactory.IS_COALESCING, false)
    }

    private fun XMLStreamReader.requiredString(name: String): String =
        optionalString(name) ?: error("Einem OSM-$localName-Element fehlt das Attribut '$name'.")

    private fun XMLStreamReader.optionalString(name: String): String? =
        (0 until attributeCount).firstNotNullOfOrNull { index ->
            getAttributeValue(index).takeIf { getAttributeLocalName(index) == name }
        }

    private fun XMLStreamReader.requiredLong(name: String): Long =
        requiredString(name).toLongOrNull() ?: error("Ein OSM-$localName-Attribut '$name' ist keine Ganzzahl.")

    private fun XMLStreamReader.requiredDouble(name: String): Double =
        requiredString(name).toDoubleOrNull()?.takeIf(Double::isFinite)
            ?: error("Ein OSM-$localName-Attribut '$name' ist keine Zahl.")

    private fun String.bounded(label: String): String {
        // Length is measured in UTF-16 chars, so 16,384 chars is the limit for keys, values and
        // roles.
        require(length <= MAX_TEXT_LENGTH) { "$label überschreitet $MAX_TEXT_LENGTH Zeichen." }
        require('\u0000' !in this) { "$label enthält ein Nullzeichen." }
        return this
    }

    private enum class EntityType(val xmlName: String) {
        NODE("node"),
        WAY("way"),
        RELATION("relation"),
    }

    private data class OsmXmlInspection(
        val bounds: GeoBounds,
        val nodeCount: Long,
        val wayCount: Long,
        val relationCount: Long,
    )

    private val XML_FORMATS = setOf(
        InputFormat.OSM_XML,
        InputFormat.OSM_XML_GZIP,
        InputFormat.OSM_XML_BZIP2,
    )
    /**
     * 64 × 1024³ bytes, that is 64 GiB of decompressed XML per pass.
     */
    private const val MAX_UNCOMPRESSED_BYTES = 64L * 1024L * 1024L * 1024L
    private const val MAX_ENTITIES = 1_000_000_000L
    /**
     * The same limit applies to nd references of a way and to members of a relation.
     */
    private const val MAX_REFERENCES = 2_000_000
    private const val MAX_TAGS = 4_096
    private const val MAX_TEXT_LENGTH = 16_384
}
