/*
 * Builds and reads a binary file that stores a PbfBlockIndex, and checks whether such an index
 * still fits its source file. write puts down a fixed header: signature, version, source size,
 * modification time and SHA-256 text. Then come an entry count and, for each entry, seven fields.
 * read takes them in exactly that order, so the two methods must change together. read rejects the
 * file on the first failed check of signature, version, hash format, count or entry bounds.
 * matchesSource compares size and modification time cheaply and hashes the whole source only when
 * asked.
 */
package de.valvilor.maptools.converter.core.pbf

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest

internal object PbfBlockIndexStore {
    // File signature at the start of every index file.
    private const val MAGIC = 0x4D544349
    /**
     * read rejects any other version, so a file in a different field layout fails instead of being
     * misparsed.
     */
    private const val FORMAT_VERSION = 1
    /**
     * Caps entryCount in read before the list is preallocated, so a corrupt count cannot request a
     * huge list up front.
     */
    private const val MAX_ENTRIES = 10_000_000

    fun write(index: PbfBlockIndex, destination: Path) {
        // The absolute form gives a parent even for a bare file name, whose relative path would
        // have a null parent.
        val target = destination.toAbsolutePath().normalize()
        val parent = target.parent ?: throw IOException("Für die Indexdatei fehlt ein Zielverzeichnis.")
        Files.createDirectories(parent)
        // The temporary file sits next to the target, so the later move stays on one file system,
        // where an atomic rename is possible.
        val temporary = Files.createTempFile(parent, target.fileName.toString(), ".tmp")
        try {
            DataOutputStream(BufferedOutputStream(Files.newOutputStream(temporary))).use { output ->
                output.writeInt(MAGIC)
                output.writeInt(FORMAT_VERSION)
                output.writeLong(index.sourceSize)
                output.writeLong(index.sourceLastModifiedMillis)
                output.writeUTF(index.sourceSha256)
                output.writeInt(index.entries.size)
                index.entries.forEach { entry ->
                    output.writeInt(entry.sequence)
                    output.writeLong(entry.fileOffset)
                    output.writeUTF(entry.type)
                    output.writeInt(entry.blobHeaderSize)
                    output.writeInt(entry.blobSize)
                    // A null rawSize is written as -1, and read turns any negative value back into
                    // null.
                    output.writeInt(entry.rawSize ?: -1)
                    // The enum ordinal is stored in one byte, so reordering PbfCompression changes
                    // the meaning of files already written.
                    output.writeByte(entry.compression.ordinal)
                }
            }
            try {
                // With an atomic replace, a reader sees either the old index or the complete new
                // one. The plain replace below is used only where the file system refuses atomic
                // moves.
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary file no longer exists. This removes it only
            // when writing or moving failed.
            Files.deleteIfExists(temporary)
        }
    }

    fun read(source: Path): PbfBlockIndex {
        DataInputStream(BufferedInputStream(Files.newInputStream(source))).use { input ->
            if (input.readInt() != MAGIC) {
                throw IOException("Die Datei ist kein MapTools-PBF-Index.")
            }
            val version = input.readInt()
            if (version != FORMAT_VERSION) {
                throw IOException("Nicht unterstützte PBF-Indexversion $version.")
            }
            val sourceSize = input.readLong()
            val sourceLastModifiedMillis = input.readLong()
            val sourceSha256 = input.readUTF()
            // Requires exactly 64 lowercase hex digits, the form that sha256 and scan produce.
            if (!sourceSha256.matches(Regex("[0-9a-f]{64}"))) {
                throw IOException("Der PBF-Index enthält keinen gültigen SHA-256-Wert.")
            }
            val entryCount = input.readInt()
            // An index with zero entries is rejected as well, matching scan, which needs at least
            // the OSMHeader block.
            if (entryCount !in 1..MAX_ENTRIES) {
                throw IOException("Ungültige Anzahl von PBF-Indexeinträgen: $entryCount.")
            }
            val compressions = PbfCompression.entries
            val entries = ArrayList<PbfBlockIndexEntry>(entryCount)
            repeat(entryCount) {
                val entry = PbfBlockIndexEntry(
                    sequence = input.readInt(),
                    fileOffset = input.readLong(),
                    type = input.readUTF(),
                    blobHeaderSize = input.readInt(),
                    blobSize = input.readInt(),
                    rawSize = input.readInt().takeIf { size -> size >= 0 },
                    compression = compressions.getOrElse(input.readUnsignedByte()) {
                        // readUnsignedByte yields 0..255, and any value without a matching enum
                        // constant ends the read.
                        throw IOException("Unbekannte Kompression im PBF-Index: $it.")
                    }
                )
                // entries.size is the entry's position, so entries must be numbered 0, 1, 2 … in
                // file order.
                validateEntry(entry, entries.size)
                entries += entry
            }
            return PbfBlockIndex(sourceSize, sourceLastModifiedMillis, sourceSha256, entries)
        }
    }

    fun matchesSource(index: PbfBlockIndex, source: Path, verifySha256: Boolean = false): Boolean {
        val path = source.toAbsolutePath().normalize()
        if (!Files.isRegularFile(path)) return false
        // The cheap metadata checks run first and return false on the first mismatch.
        if (Files.size(path) != index.sourceSize) return false
        if (Files.getLastModifiedTime(path).toMillis() != index.sourceLastModifiedMillis) return false
        // Without verifySha256, size and modification time alone decide. With it, the whole file
        // is read and hashed.
        return !verifySha256 || sha256(path) == index.sourceSha256
    }

    private fun validateEntry(entry: PbfBlockIndexEntry, expectedSequence: Int) {
        if (entry.sequence != expectedSequence || entry.fileOffset < 0) {
            throw IOException("Ungültiger PBF-Indexeintrag $expectedSequence.")
        }
        // These bounds equal the scanner's MAX_BLOB_HEADER_SIZE (64 × 1024) and MAX_BLOB_SIZE (32
        // × 1024 × 1024).
        if (entry.blobHeaderSize !in 1..65_536 || entry.blobSize !in 1..33_554_432 || entry.type.isBlank()) {
            throw IOException("Ungültiger PBF-Indexeintrag $expectedSequence.")
        }
    }

    private fun sha256(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        DigestInputStream(Files.newInputStream(path), digest).use { input ->
            val buffer = ByteArray(64 * 1024)
            // The bytes are discarded. Reading only drives DigestInputStream, which feeds each
            // byte read into the digest.
            while (input.read(buffer) >= 0) Unit
        }
        // Masking with 0xff turns a signed byte such as -1 into 255, giving "ff", so each byte
        // becomes two lowercase hex digits.
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
