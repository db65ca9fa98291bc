/*
 * Prepares elevation GeoTIFFs for reading by forcing Apache SIS to load tiles on demand, by
 * reading the GDAL no-data, minimum and maximum sample tags straight from the first image
 * directory, and by deciding whether -32767 should also count as no-data. readGeoTiffTags checks
 * the header and walks the directory entries, and the small reader extensions apply the byte order
 * taken from the header. Any malformed structure or I/O error yields null rather than an
 * exception.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.ElevationNoDataCorrection
import java.io.RandomAccessFile
import java.nio.file.Path
import org.apache.sis.storage.GridCoverageResource
import org.apache.sis.storage.RasterLoadingStrategy

/**
 * Stellt sicher, dass Apache SIS keine vollständige Hauptspeicherkopie der Quellhöhen anlegt.
 */
fun requireDeferredTileLoading(resource: GridCoverageResource) {
    // setLoadingStrategy returns false when the resource does not accept the strategy, and check
    // then throws IllegalStateException with this message.
    check(resource.setLoadingStrategy(RasterLoadingStrategy.AT_GET_TILE_TIME)) {
        "Das GeoTIFF unterstützt kein speicherschonendes kachelweises Lesen."
    }
}

/**
 * Erkennt bei deklariertem Fehlwert -32768 den direkt angrenzenden Wert -32767 als zusätzlichen Fehlwert,
 * wenn er außerhalb des Metadatenbereichs liegt und alle nicht erklärbaren Stichproben ausmacht.
 */
fun detectAdjacentNoDataCorrection(
    declaredNoDataValue: Double?,
    metadataMinimum: Double,
    metadataMaximum: Double,
    samples: DoubleArray
): ElevationNoDataCorrection? {
    val sentinel = -32768.0
    // Only a declared no-data of exactly -32768 qualifies, so null or any other value returns
    // null.
    if (declaredNoDataValue != sentinel) return null
    if (!metadataMinimum.isFinite() || !metadataMaximum.isFinite() || metadataMinimum > metadataMaximum) return null

    val candidate = sentinel + 1.0
    // If -32767 lies inside the metadata range it could be a real elevation, so no correction is
    // made.
    if (candidate in metadataMinimum..metadataMaximum) return null
    // NaN and infinite samples are left out of both the total and the match count.
    val finiteSamples = samples.filter { it.isFinite() }
    if (finiteSamples.isEmpty()) return null

    val unexplainedSamples = finiteSamples.filter { value ->
        value != sentinel && value !in metadataMinimum..metadataMaximum
    }
    val matches = unexplainedSamples.count { it == candidate }
    // Example: 1000 finite samples need max(4, 10) = 10 matches, while 200 samples need max(4, 2)
    // = 4.
    val requiredMatches = maxOf(4, finiteSamples.size / 100)
    // Every unexplained sample must be -32767, so a single other out-of-range value rejects the
    // correction.
    return if (matches >= requiredMatches && matches == unexplainedSamples.size) {
        ElevationNoDataCorrection(
            additionalNoDataValues = listOf(candidate),
            inspectedSamples = finiteSamples.size,
            matchingSamples = matches,
            metadataMinimum = metadataMinimum,
            metadataMaximum = metadataMaximum
        )
    } else {
        null
    }
}

fun readGeoTiffGdalNoData(source: Path): Double? = readGeoTiffTags(source)?.noDataValue

private const val TIFFTAG_MIN_SAMPLE_VALUE = 280
private const val TIFFTAG_MAX_SAMPLE_VALUE = 281
private const val TIFFTAG_GDAL_NODATA = 42113
private const val TIFF_ASCII = 2
private const val TIFF_SHORT = 3

/**
 * runCatching plus getOrNull turns I/O failures, such as reading past the end of the file, into
 * null.
 */
fun readGeoTiffTags(source: Path): GeoTiffTags? = runCatching {
    RandomAccessFile(source.toFile(), "r").use { file ->
        val littleEndian = when (String(file.readBytes(2), Charsets.US_ASCII)) {
            "II" -> true
            "MM" -> false
            else -> return@use null
        }
        if (file.readUnsignedShort(littleEndian) != 42) return@use null
        val ifdOffset = file.readUnsignedInt(littleEndian)
        // The offset must point past the 8-byte header and before the end of the file.
        if (ifdOffset !in 8L until file.length()) return@use null

        file.seek(ifdOffset)
        val entryCount = file.readUnsignedShort(littleEndian)
        if (entryCount !in 1..4096) return@use null

        var noDataValue: Double? = null
        var minimum: Double? = null
        var maximum: Double? = null
        repeat(entryCount) {
            val tag = file.readUnsignedShort(littleEndian)
            val type = file.readUnsignedShort(littleEndian)
            val count = file.readUnsignedInt(littleEndian)
            // The position of the 4-byte value field is kept so that inline values can be read
            // from it later.
            val valueFieldOffset = file.filePointer
            val inlineOrOffset = file.readUnsignedInt(littleEndian)
            val nextEntryOffset = file.filePointer

            // The count includes the terminating NUL byte, and text longer than 64 bytes is
            // skipped.
            if (tag == TIFFTAG_GDAL_NODATA && type == TIFF_ASCII && count in 1L..64L) {
                // Bis zu vier Bytes stehen direkt im Wertfeld, sonst ist es ein Offset
                val valueOffset = if (count <= 4L) valueFieldOffset else inlineOrOffset
                file.seek(valueOffset)
                val raw = String(
                    file.readBytes(count.toInt()),
                    Charsets.US_ASCII
                ).trim('\u0000', ' ').lowercase()
                noDataValue = when (raw) {
                    "nan", "+nan", "-nan" -> Double.NaN
                    "inf", "+inf", "infinity", "+infinity" -> Double.POSITIVE_INFINITY
                    "-inf", "-infinity" -> Double.NEGATIVE_INFINITY
                    else -> raw.toDoubleOrNull()
                }
            } else if (tag == TIFFTAG_MIN_SAMPLE_VALUE && type == TIFF_SHORT && count == 1L) {
                // A single SHORT is stored inline in the first two bytes of the value field.
                file.seek(valueFieldOffset)
                // Values are read as unsigned, so they range from 0 to 65535 and are never
                // negative.
                minimum = file.readUnsignedShort(littleEndian).toDouble()
            } else if (tag == TIFFTAG_MAX_SAMPLE_VALUE && type == TIFF_SHORT && count == 1L) {
                file.seek(valueFieldOffset)
                maximum = file.readUnsignedShort(littleEndian).toDouble()
            }
            // Seeking back after each entry keeps the walk aligned no matter which branch moved
            // the pointer.
            file.seek(nextEntryOffset)
        }
        // If a tag repeats, its last occurrence wins.
        GeoTiffTags(noDataValue, minimum, maximum)
    }
}.getOrNull()

private fun RandomAccessFile.readBytes(count: Int): ByteArray = ByteArray(count).also { readFully(it) }

private fun RandomAccessFile.readUnsignedShort(littleEndian: Boolean): Int {
    val first = readUnsignedByte()
    val second = readUnsignedByte()
    // Example: the bytes 0x2A 0x00 read in little-endian order give 42.
    return if (littleEndian) first or (second shl 8) else (first shl 8) or second
}

private fun RandomAccessFile.readUnsignedInt(littleEndian: Boolean): Long {
    // Each byte is widened to Long before shifting, so shifting by 24 cannot turn the result
    // negative.
    val bytes = LongArray(4) { readUnsignedByte().toLong() }
    return if (littleEndian) {
        bytes[0] or (bytes[1] shl 8) or (bytes[2] shl 16) or (bytes[3] shl 24)
    } else {
        (bytes[0] shl 24) or (bytes[1] shl 16) or (bytes[2] shl 8) or bytes[3]
    }
}
