/*
 * Lists the blob compression kinds a PBF block index entry can carry.
 */
package de.valvilor.maptools.converter.core.pbf

enum class PbfCompression {
    RAW,
    ZLIB,
    LZMA,
    BZIP2,
    LZ4,
    ZSTD,
}
