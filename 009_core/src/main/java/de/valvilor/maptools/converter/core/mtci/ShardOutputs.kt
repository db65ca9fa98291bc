/*
 * Spreads records over a fixed number of shard files, picking the file from each record's ID, and
 * afterwards describes every finished file. Construction opens all files at once and writes a
 * 16-byte header to each. Callers take a stream per ID with outputFor, report each record with
 * recordWritten, then close, and only after that ask for descriptors, which read sizes and hashes
 * from disk.
 */
package de.valvilor.maptools.converter.core.mtci

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * Deterministische Ausgabekanäle je Shard. Jede Shard-Datei beginnt mit Magic, Version,
 * Shard-Index und Shard-Anzahl.
 */
internal class ShardOutputs(
    directory: Path,
    private val prefix: String,
    extension: String,
    magic: Int,
    private val shardCount: Int,
) : AutoCloseable {
    /**
     * The shard index is padded to three digits, so prefix "nodes", shard 7 and extension "bin"
     * give "nodes-007.bin".
     */
    private val paths: List<Path> = List(shardCount) { shard ->
        directory.resolve("$prefix-${shard.toString().padStart(3, '0')}.$extension")
    }
    private val outputs: List<DataOutputStream> = paths.mapIndexed { shardIndex, path ->
        DataOutputStream(BufferedOutputStream(Files.newOutputStream(path), 64 * 1024)).apply {
            writeInt(magic)
            writeInt(1)
            writeInt(shardIndex)
            writeInt(shardCount)
        }
    }
    /**
     * Counts grow only through recordWritten; writing bytes to a stream from outputFor does not
     * count a record.
     */
    private val recordCounts = LongArray(shardCount)
    private var closed = false

    fun outputFor(id: Long): DataOutputStream = outputs[shardFor(id)]

    fun recordWritten(id: Long) {
        recordCounts[shardFor(id)] += 1L
    }

    fun descriptors(type: String): List<MtciFileDescriptor> {
        // Sizes and hashes are read from disk, so buffered bytes must already be flushed by close.
        check(closed) { "Shard-Dateien müssen vor der Prüfsummenbildung geschlossen sein." }
        return paths.mapIndexed { shard, path ->
            MtciFileDescriptor(
                name = path.fileName.toString(),
                type = type,
                shard = shard,
                records = recordCounts[shard],
                bytes = Files.size(path),
                sha256 = path.sha256(),
            )
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        var failure: Throwable? = null
        // Every stream is closed even if an earlier one fails; only the first failure is rethrown.
        outputs.forEach { output ->
            val result = runCatching { output.close() }
            if (result.isFailure && failure == null) failure = result.exceptionOrNull()
        }
        failure?.let { throw it }
    }

    // Mischt die ID und maskiert mit shardCount - 1; setzt eine Zweierpotenz als Shard-Anzahl voraus.
    private fun shardFor(id: Long): Int {
        // Example: id 1 mixes to 1 xor 0 xor 2048 = 2049, and with 16 shards the mask 15 gives
        // shard 1.
        val mixed = id xor (id ushr 33) xor (id shl 11)
        return (mixed and (shardCount - 1).toLong()).toInt()
    }
}
