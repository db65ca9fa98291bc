/*
 * Passes reads through to the wrapped stream and counts only the bytes they deliver. End of stream
 * (-1) and zero-byte reads add nothing.
 */
package de.valvilor.maptools.converter.core.mtci

import java.io.FilterInputStream
import java.io.InputStream

internal class CountingInputStream(input: InputStream) : FilterInputStream(input) {
    var bytesRead = 0L
        private set

    override fun read(): Int = super.read().also { value ->
        if (value >= 0) {
            bytesRead++
        }
    }

    /**
     * FilterInputStream.read(ByteArray) delegates to this overload, so both array reads are
     * counted here.
     */
    override fun read(bytes: ByteArray, offset: Int, length: Int): Int =
        super.read(bytes, offset, length).also { count ->
            if (count > 0) {
                bytesRead += count.toLong()
            }
        }
}
