/*
 * Walks a PBF file block by block in a single pass, building a PbfBlockIndex and hashing the
 * stream with SHA-256. Each block is a 4-byte length prefix, a BlobHeader message and a Blob. Both
 * are read through ProtoReader, and their payloads are skipped rather than decompressed. scan
 * calls readBlock until it returns null. It then requires the summed block sizes to equal the file
 * size and the first block to be an OSMHeader. readBlock is internal and also hands back the
 * packed blob bytes to its caller.
 */
package de.valvilor.maptools.converter.core.pbf

import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest

object PbfBlockScanner {
    private const val MAX_BLOB_HEADER_SIZE = 64 * 1024
    /**
     * readBlock checks dataSize against this limit, and parseBlob checks rawSize against it.
     * PbfBlockIndexStore.validateEntry checks blob sizes against the same number.
     */
    private const val MAX_BLOB_SIZE = 32 * 1024 * 1024

    fun scan(
        path: Path,
        onProgress: (PbfScanProgress) -> Unit = {},
        isCancelled: () -> Boolean = { false }
    ): PbfBlockIndex {
        val source = path.toAbsolutePath().normalize()
        val sourceSize = Files.size(source)
        // Size and modification time are taken before reading and stored, so matchesSource can
        // compare them later.
        val sourceLastModifiedMillis = Files.getLastModifiedTime(source).toMillis()
        val digest = MessageDigest.getInstance("SHA-256")
        val entries = mutableListOf<PbfBlockIndexEntry>()
        var offset = 0L

        // All reads go through digestInput, so the hash covers exactly the bytes the loop
        // consumed.
        Files.newInputStream(source).use { rawInput ->
            DigestInputStream(rawInput, digest).use { digestInput ->
                while (true) {
                    // Cancellation is checked once per block, so it takes effect after at most one
                    // more block read.
                    if (isCancelled()) throw PbfScanCancelledException()
                    // Passing entries.size as the sequence yields 0, 1, 2 …, which
                    // PbfBlockIndexStore.validateEntry requires.
                    val (entry, _) = readBlock(digestInput, entries.size, offset) ?: break
                    entries += entry
                    // 4 bytes of length prefix, then the header and the blob itself.
                    offset += 4L + entry.blobHeaderSize.toLong() + entry.blobSize.toLong()
                    // Reports bytes consumed so far. For example, a first block with a 14-byte
                    // header and a 100-byte blob reports 118.
                    onProgress(PbfScanProgress(offset, sourceSize, entries.size))
                }
            }
        }

        // The end offset must equal the size measured before reading. A mismatch, for example from
        // a file changed during the scan, discards the result.
        if (offset != sourceSize) {
            throw IOException("Der PBF-Scan endete bei $offset Byte, die Datei ist jedoch $sourceSize Byte groß.")
        }

        // This also rejects a file with no blocks, because firstOrNull then yields null.
        if (entries.firstOrNull()?.type != "OSMHeader") {
            throw IOException("Die PBF-Datei beginnt nicht mit einem OSMHeader.")
        }
        return PbfBlockIndex(
            sourceSize = sourceSize,
            sourceLastModifiedMillis = sourceLastModifiedMillis,
            sourceSha256 = digest.digest().toHexString(),
            entries = entries
        )
    }

    /**
     * Reads the block whose length prefix starts at [offset]: its index entry and its packed blob,
     * or null when the stream ends before the prefix.
     */
    internal fun readBlock(input: InputStream, sequence: Int, offset: Long): Pair<PbfBlockIndexEntry, ByteArray>? {
        val headerSize = input.readBigEndianIntOrNull() ?: return null
        // The size is checked before readExactly, so a corrupt prefix cannot cause a huge
        // allocation.
        if (headerSize !in 1..MAX_BLOB_HEADER_SIZE) {
            throw IOException("Ungültige PBF-BlobHeader-Größe bei Offset $offset: $headerSize Byte.")
        }
        val blobHeader = parseBlobHeader(input.readExactly(headerSize))
        if (blobHeader.dataSize !in 1..MAX_BLOB_SIZE) {
            throw IOException("Ungültige PBF-Blob-Größe bei Offset $offset: ${blobHeader.dataSize} Byte.")
        }

        // The entry's fileOffset is the position of the length prefix, not of the blob.
        val blob = input.readExactly(blobHeader.dataSize)
        val blobInfo = parseBlob(blob)
        return PbfBlockIndexEntry(
            sequence = sequence,
            fileOffset = offset,
            type = blobHeader.type,
            blobHeaderSize = headerSize,
            blobSize = blobHeader.dataSize,
            rawSize = blobInfo.rawSize,
            compression = blobInfo.compression
        ) to blob
    }

    private fun parseBlobHeader(bytes: ByteArray): BlobHeader {
        val reader = ProtoReader(bytes)
        var type: String? = null
        var dataSize: Int? = null
        while (reader.hasRemaining()) {
            val tag = reader.readTag()
            // Field 1 is the type and field 3 the data size, and all other fields are skipped. A
            // repeated field keeps its last value.
            when (tag.fieldNumber) {
                1 -> type = reader.readString(tag)
                3 -> dataSize = reader.readInt32(tag)
                else -> reader.skip(tag)
            }
        }
        return BlobHeader(
            type = type ?: throw IOException("Im PBF-BlobHeader fehlt der Typ."),
            dataSize = dataSize ?: throw IOException("Im PBF-BlobHeader fehlt die Datengröße.")
        )
    }

    private fun parseBlob(bytes: ByteArray): BlobInfo {
        val reader = ProtoReader(bytes)
        var rawSize: Int? = null
        val compressionFields = mutableListOf<PbfCompression>()
        while (reader.hasRemaining()) {
            val tag = reader.readTag()
            // Field 2 is the raw size. The payload fields 1 and 3–7 are skipped unread, and only
            // their kind is recorded.
            when (tag.fieldNumber) {
                2 -> rawSize = reader.readInt32(tag)
                1 -> {
                    reader.skipLengthDelimited(tag)
                    compressionFields += PbfCompression.RAW
                }
                3 -> {
                    reader.skipLengthDelimited(tag)
                    compressionFields += PbfCompression.ZLIB
                }
                4 -> {
                    reader.skipLengthDelimited(tag)
                    compressionFields += PbfCompression.LZMA
                }
                5 -> {
                    reader.skipLengthDelimited(tag)
                    compressionFields += PbfCompression.BZIP2
                }
                6 -> {
                    reader.skipLengthDelimited(tag)
                    compressionFields += PbfCompression.LZ4
                }
                7 -> {
                    reader.skipLengthDelimited(tag)
                    compressionFields += PbfCompression.ZSTD
                }
                else -> reader.skip(tag)
            }
        }
        // Both a blob without a payload field and one with two payload fields are rejected.
        if (compressionFields.size != 1) {
            throw IOException("Ein PBF-Blob muss genau eine Nutzdaten-Kompression enthalten.")
        }
        val compression = compressionFields.single()
        // Only RAW may omit rawSize. For example, a ZLIB blob without field 2 fails here, while a
        // RAW one yields rawSize null.
        if (compression != PbfCompression.RAW && (rawSize == null || rawSize !in 0..MAX_BLOB_SIZE)) {
            throw IOException("Die entpackte PBF-Blob-Größe ist ungültig oder fehlt.")
        }
        return BlobInfo(compression, rawSize)
    }

    private data class BlobHeader(
        val type: String,
        val dataSize: Int
    )

    private data class BlobInfo(
        val compression: PbfCompression,
        val rawSize: Int?
    )
}
