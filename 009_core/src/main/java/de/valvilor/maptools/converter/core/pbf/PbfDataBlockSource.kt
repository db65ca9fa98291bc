/*
 * Keeps one read-only file channel open so several blocks can be read without reopening the file;
 * close releases it.
 */
package de.valvilor.maptools.converter.core.pbf

import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption

class PbfDataBlockSource(
    path: Path,
) : AutoCloseable {
    private val channel = FileChannel.open(path, StandardOpenOption.READ)

    fun read(entry: PbfBlockIndexEntry): ByteArray =
        PbfDataBlockReader.read(channel, entry)

    override fun close() {
        channel.close()
    }
}
