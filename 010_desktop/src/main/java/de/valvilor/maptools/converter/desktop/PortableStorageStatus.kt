/*
 * Pairs a directory's usable bytes with a required amount; equal amounts count as enough.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Path

data class PortableStorageStatus(
    val directory: Path,
    val usableBytes: Long,
    val requiredBytes: Long,
) {
    val hasEnoughSpace: Boolean
        get() = usableBytes >= requiredBytes
}
