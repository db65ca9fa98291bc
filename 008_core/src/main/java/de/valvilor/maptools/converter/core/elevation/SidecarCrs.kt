package de.valvilor.maptools.converter.core.elevation

import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.name
import org.apache.sis.referencing.CRS
import org.apache.sis.referencing.crs.AbstractCRS
import org.apache.sis.referencing.cs.AxesConvention
import org.opengis.referencing.crs.CoordinateReferenceSystem

/** A CRS read from a sidecar file (.prj or GDAL .aux.xml) or an embedded WKT record. */
data class SidecarCrs(
    val value: CoordinateReferenceSystem,
    val metadataName: String,
    val authorityCode: String? = null,
)

/** Sidecar names beside "dir/tile.tif": "tile.prj", then "tile.tif.prj". */
private fun companions(source: Path, vararg suffixes: String): List<Path> {
    val name = source.name
    val stem = name.substringBeforeLast('.', name)
    return suffixes.flatMap { suffix -> listOf(source.resolveSibling("$stem$suffix"), source.resolveSibling("$name$suffix")) }
        .distinct()
        .filter(Files::isRegularFile)
}

/** Parses WKT (ESRI .prj or OGC) with normalized axes, so easting or longitude comes first. */
internal fun parseSidecarWkt(wkt: String): SidecarCrs {
    val crs = AbstractCRS.castOrCopy(CRS.fromWKT(wkt.trim())).forConvention(AxesConvention.NORMALIZED)
    val authorityCode = crs.identifiers.firstOrNull()?.let { "${it.codeSpace}:${it.code}" }
    val name = crs.name.code
    return SidecarCrs(
        value = crs,
        metadataName = authorityCode?.let { "$it · $name" } ?: name,
        authorityCode = authorityCode,
    )
}

/** A .prj file wins over the SRS of a GDAL .aux.xml file; null when neither exists. */
internal fun resolveSidecarCrs(source: Path): SidecarCrs? {
    companions(source, ".prj").firstOrNull()?.let { prj ->
        return runCatching { parseSidecarWkt(Files.readString(prj)) }.getOrElse { error ->
            throw IllegalArgumentException("Die Datei ${prj.name} enthält kein lesbares Koordinatensystem.", error)
        }
    }
    return readGdalAuxMetadata(source)?.crs
}

/**
 * The six values of a world file (.tfw, .tifw, .tiffw, .wld) in file order: x pixel size, two
 * rotation terms, y pixel size, and x and y of the upper-left cell centre.
 */
internal fun readWorldFile(source: Path): DoubleArray? {
    val file = companions(source, ".tfw", ".tifw", ".tiffw", ".wld").firstOrNull() ?: return null
    val values = Files.readAllLines(file).map(String::trim).filter(String::isNotEmpty).map { line ->
        line.toDoubleOrNull() ?: throw IllegalArgumentException("Die World-Datei ${file.name} enthält keine Zahl: $line")
    }
    require(values.size == 6) { "Die World-Datei ${file.name} muss sechs Werte enthalten." }
    return values.toDoubleArray()
}

/** Reads the SRS and the first band's NoDataValue from a GDAL PAM file ("tile.tif.aux.xml"). */
internal fun readGdalAuxMetadata(source: Path): GdalAuxMetadata? {
    val file = companions(source, ".aux.xml").firstOrNull() ?: return null
    val factory = DocumentBuilderFactory.newInstance().apply {
        setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    }
    val document = Files.newInputStream(file).use { factory.newDocumentBuilder().parse(it) }
    val srs = document.getElementsByTagName("SRS").item(0)?.textContent?.takeIf(String::isNotBlank)
    val noData = document.getElementsByTagName("NoDataValue").item(0)?.textContent?.trim()?.toDoubleOrNull()
    return GdalAuxMetadata(crs = srs?.let(::parseSidecarWkt), noDataValue = noData)
}
