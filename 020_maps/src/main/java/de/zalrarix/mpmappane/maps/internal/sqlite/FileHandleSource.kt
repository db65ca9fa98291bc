/*
 * Reads byte ranges through a read-only okio file handle, repeating partial reads until the
 * requested count is filled.
 */
package de.zalrarix.mpmappane.maps.internal.sqlite

import okio.FileHandle
import okio.FileSystem
import okio.Path

/** Reads a file through an okio [FileHandle]. */
internal class FileHandleSource(
    private val handle: FileHandle,
) : RandomAccessSource {
    override val size: Long = handle.size()

    override fun readFully(offset: Long, dst: ByteArray, dstOffset: Int, byteCount: Int) {
        var read = 0
        while (read < byteCount) {
            val n = handle.read(offset + read, dst, dstOffset + read, byteCount - read)
            // A count of zero or less means the file ended before byteCount bytes arrived; failing
            // here keeps the loop from spinning forever.
            if (n <= 0) {
                error("Unexpected end of file at offset ${offset + read}")
            }
            // Advancing by n moves both the file position and the destination index for the next
            // partial read.
            read += n
        }
    }

    override fun close() = handle.close()

    companion object {
        fun open(fileSystem: FileSystem, path: Path): FileHandleSource =
            FileHandleSource(fileSystem.openReadOnly(path))
    }
}
