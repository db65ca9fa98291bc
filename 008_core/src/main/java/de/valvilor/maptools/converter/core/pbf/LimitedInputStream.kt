/*
 * Wraps a stream and counts the bytes returned by both read overloads, throwing
 * IllegalArgumentException once the running total passes the limit.
 */
package de.valvilor.maptools.converter.core.pbf

import java.io.FilterInputStream
import java.io.InputStream

internal class LimitedInputStream(
    input: InputStream,
    private val limit: Long,
) : FilterInputStream(input) {
    private var count = 0L

    override fun read(): Int = super.read().also { if (it >= 0) account(1) }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        super.read(buffer, offset, length).also { read -> if (read > 0) account(read) }

    /**
     * Counting happens before the check, so a total equal to the limit still passes.
     */
    private fun account(bytes: Int) {
        count += bytes
        require(count <= limit) { "Die entpackte OSM-XML-Datei überschreitet 64 GiB." }
    }
}
