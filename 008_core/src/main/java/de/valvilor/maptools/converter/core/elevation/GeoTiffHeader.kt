/*
 * Reads only the coordinate-reference metadata of a classic TIFF or BigTIFF file and never touches
 * pixel data. readGeoTiffCrsHeader checks the header, walks the first image directory and keeps
 * the three GeoKey tags as TiffEntry records. The three value readers then seek to each tag's data
 * and restore the file pointer afterwards. Byte-order-aware helpers handle every multi-byte read.
 * Malformed input throws, and a directory without a GeoKeyDirectory tag yields null.
 */
package de.valvilor.maptools.converter.core.elevation

import java.io.RandomAccessFile
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.nio.file.Path

/**
 * Only the first directory is examined. The file is closed by use on every path, including the
 * early null return.
 */
internal fun readGeoTiffCrsHeader(source: Path): GeoTiffCrsHeader? =
    RandomAccessFile(source.toFile(), "r").use { input ->
        require(input.length() >= 8L) {
            "Die TIFF-Datei ist zu kurz."
        }

        // Byteordnungsmarke "II" (Little Endian) bzw. "MM" (Big Endian)
        val order = when (input.readUnsignedShort()) {
            // Both marks are palindromic byte pairs, so the plain big-endian member read detects
            // them correctly before the order is known.
            0x4949 -> ByteOrder.LITTLE_ENDIAN
            0x4D4D -> ByteOrder.BIG_ENDIAN
            else -> throw IllegalStateException("Die Datei besitzt keine gültige TIFF-Byteordnung.")
        }

        // From here on, reads use the order-aware extensions, which take the detected order as a
        // parameter.
        val magic = input.readUnsignedShort(order)
        val bigTiff = when (magic) {
            TIFF_MAGIC -> false
            BIG_TIFF_MAGIC -> true
            else -> throw IllegalArgumentException("Die Datei besitzt keinen unterstützten TIFF-Kopf.")
        }

        val firstIfdOffset = if (bigTiff) {
            // BigTIFF stores an offset size, which must be 8, followed by a zero word. Any other
            // layout is rejected.
            require(input.readUnsignedShort(order) == 8 && input.readUnsignedShort(order) == 0) {
                "Die BigTIFF-Offsetgröße wird nicht unterstützt."
            }
            input.readUnsignedLong(order)
        } else {
            input.readUnsignedInt(order)
        }
        // The first directory must start after the 8-byte header and inside the file.
        require(firstIfdOffset in 8L until input.length()) {
            "Das erste TIFF-Verzeichnis ist ungültig."
        }

        input.seek(firstIfdOffset)
        // The entry count is 2 bytes in classic TIFF and 8 bytes in BigTIFF.
        val entryCount = if (bigTiff) {
            input.readUnsignedLong(order)
        } else {
            input.readUnsignedShort(order).toLong()
        }
        // The cap bounds the loop. readUnsignedLong already rejects negative counts.
        require(entryCount in 0..MAX_IFD_ENTRIES) {
            "Das TIFF enthält zu viele Metadateneinträge."
        }

        val inlineBytes = if (bigTiff) 8 else 4
        val entries = HashMap<Int, TiffEntry>()
        // Every field is read, even for ignored tags, so the pointer lands on the next entry.
        // Classic entries are 2+2+4+4 = 12 bytes; BigTIFF entries are 2+2+8+8 = 20 bytes.
        repeat(entryCount.toInt()) {
            val tag = input.readUnsignedShort(order)
            val type = input.readUnsignedShort(order)
            val count = if (bigTiff) input.readUnsignedLong(order) else input.readUnsignedInt(order)
            // The position is captured before the value field, because small values are stored
            // inline at that position.
            val valueFieldPosition = input.filePointer
            val valueOrOffset = if (bigTiff) input.readUnsignedLong(order) else input.readUnsignedInt(order)
            if (tag in CRS_TAGS) {
                // If a tag appears twice, the later entry replaces the earlier one.
                entries[tag] = TiffEntry(type, count, valueOrOffset, valueFieldPosition, inlineBytes)
            }
        }

        val geoKeys = entries[GEO_KEY_DIRECTORY_TAG] ?: return@use null
        val directoryValues = readShortValues(input, geoKeys, order)
        // The double and ASCII tags are optional and default to empty.
        val doubleValues = entries[GEO_DOUBLE_PARAMS_TAG]
            ?.let { readDoubleValues(input, it, order) }
            ?: DoubleArray(0)
        val asciiValues = entries[GEO_ASCII_PARAMS_TAG]
            ?.let { readAsciiValue(input, it) }
            .orEmpty()

        GeoTiffCrsHeader(
            geoKeyDirectory = directoryValues,
            geoDoubleParams = doubleValues,
            geoAsciiParams = asciiValues,
        )
    }

private fun readShortValues(input: RandomAccessFile, entry: TiffEntry, order: ByteOrder): ShortArray {
    // The type is checked before sizing, so valueBytes is never computed from an unknown type size
    // of 0.
    require(entry.type == TIFF_SHORT && entry.count in 1..MAX_TAG_VALUES) {
        "Ungültiges GeoKeyDirectoryTag."
    }
    input.requireReadable(entry.dataPosition, entry.valueBytes)
    val result = ShortArray(entry.count.toInt())
    val returnPosition = input.filePointer
    // Die Werte können an beliebiger Stelle im TIFF liegen; die Leseposition wird danach wiederhergestellt.
    input.seek(entry.dataPosition)
    // Values are read unsigned and then narrowed, which keeps the bits. For example, 40000 becomes
    // -25536.
    result.indices.forEach { index -> result[index] = input.readUnsignedShort(order).toShort() }
    input.seek(returnPosition)
    return result
}

private fun readDoubleValues(input: RandomAccessFile, entry: TiffEntry, order: ByteOrder): DoubleArray {
    require(entry.type == TIFF_DOUBLE && entry.count in 1..MAX_TAG_VALUES) {
        "Ungültiges GeoDoubleParamsTag."
    }
    input.requireReadable(entry.dataPosition, entry.valueBytes)
    val result = DoubleArray(entry.count.toInt())
    val returnPosition = input.filePointer
    input.seek(entry.dataPosition)
    // The eight bytes are assembled in file order and reinterpreted as an IEEE double.
    result.indices.forEach { index -> result[index] = Double.fromBits(input.readLong(order)) }
    input.seek(returnPosition)
    return result
}

private fun readAsciiValue(input: RandomAccessFile, entry: TiffEntry): String {
    require(entry.type == TIFF_ASCII && entry.count in 1..MAX_ASCII_BYTES) {
        "Ungültiges GeoAsciiParamsTag."
    }
    input.requireReadable(entry.dataPosition, entry.valueBytes)
    val bytes = ByteArray(entry.count.toInt())
    val returnPosition = input.filePointer
    input.seek(entry.dataPosition)
    input.readFully(bytes)
    input.seek(returnPosition)
    // Only trailing NUL bytes are removed. Embedded content stays unchanged.
    return String(bytes, StandardCharsets.US_ASCII).trimEnd('\u0000')
}

private fun RandomAccessFile.requireReadable(offset: Long, bytes: Long) {
    // Subtracting instead of adding avoids overflow. With length 100, offset 96 and 8 bytes, 96 <=
    // 92 fails.
    require(offset >= 0 && bytes >= 0 && offset <= length() - bytes) {
        "Ein GeoTIFF-Metadatenblock liegt außerhalb der Datei."
    }
}

private fun RandomAccessFile.readUnsignedShort(order: ByteOrder): Int {
    val first = readUnsignedByte()
    val second = readUnsignedByte()
    // In little-endian order, the bytes 2A 00 give 42.
    return if (order == ByteOrder.LITTLE_ENDIAN) first or (second shl 8) else (first shl 8) or second
}

private fun RandomAccessFile.readUnsignedInt(order: ByteOrder): Long =
    readInt(order).toLong() and 0xffff_ffffL

private fun RandomAccessFile.readUnsignedLong(order: ByteOrder): Long =
    readLong(order).also { value ->
        require(value >= 0) { "TIFF-Offsets größer als Long.MAX_VALUE werden nicht unterstützt." }
    }

private fun RandomAccessFile.readInt(order: ByteOrder): Int {
    val bytes = ByteArray(Int.SIZE_BYTES)
    readFully(bytes)
    return if (order == ByteOrder.LITTLE_ENDIAN) {
        (bytes[0].toInt() and 0xff) or
            ((bytes[1].toInt() and 0xff) shl 8) or
            ((bytes[2].toInt() and 0xff) shl 16) or
            ((bytes[3].toInt() and 0xff) shl 24)
    } else {
        ((bytes[0].toInt() and 0xff) shl 24) or
            ((bytes[1].toInt() and 0xff) shl 16) or
            ((bytes[2].toInt() and 0xff) shl 8) or
            (bytes[3].toInt() and 0xff)
    }
}

private fun RandomAccessFile.readLong(order: ByteOrder): Long {
    val bytes = ByteArray(Long.SIZE_BYTES)
    readFully(bytes)
    // Reading the bytes backwards for little-endian order makes the last byte the most significant
    // one.
    val indices = if (order == ByteOrder.LITTLE_ENDIAN) bytes.indices.reversed() else bytes.indices
    return indices.fold(0L) { value, index -> (value shl 8) or (bytes[index].toLong() and 0xff) }
}

private data class TiffEntry(
    val type: Int,
    val count: Long,
    val valueOrOffset: Long,
    val valueFieldPosition: Long,
    val inlineBytes: Int,
) {
    /**
     * With four SHORT values (8 bytes), the data is inline in BigTIFF but stored at an offset in
     * classic TIFF.
     */
    val valueBytes: Long = count * typeSize(type)
    val dataPosition: Long = if (valueBytes <= inlineBytes) valueFieldPosition else valueOrOffset

    private fun typeSize(type: Int): Long = when (type) {
        TIFF_BYTE, TIFF_ASCII -> 1L
        TIFF_SHORT -> Short.SIZE_BYTES.toLong()
        TIFF_LONG -> Int.SIZE_BYTES.toLong()
        TIFF_DOUBLE -> Long.SIZE_BYTES.toLong()
        else -> 0L
    }
}

private const val TIFF_MAGIC = 42
private const val BIG_TIFF_MAGIC = 43
private const val TIFF_BYTE = 1
private const val TIFF_ASCII = 2
private const val TIFF_SHORT = 3
private const val TIFF_LONG = 4
private const val TIFF_DOUBLE = 12
private const val GEO_KEY_DIRECTORY_TAG = 34735
private const val GEO_DOUBLE_PARAMS_TAG = 34736
private const val GEO_ASCII_PARAMS_TAG = 34737
internal const val PROJECTED_CRS_KEY = 3072
internal const val GEOGRAPHIC_CRS_KEY = 2048
internal const val VERTICAL_CRS_KEY = 4096
internal const val USER_DEFINED_CODE = 32767
/**
 * These limits cap loop counts and array allocations for corrupt or hostile headers.
 */
private const val MAX_IFD_ENTRIES = 100_000L
private const val MAX_TAG_VALUES = 1_000_000L
private const val MAX_ASCII_BYTES = 4L * 1024L * 1024L

/**
 * Only these tags are retained from the directory.
 */
private val CRS_TAGS = setOf(GEO_KEY_DIRECTORY_TAG, GEO_DOUBLE_PARAMS_TAG, GEO_ASCII_PARAMS_TAG)
