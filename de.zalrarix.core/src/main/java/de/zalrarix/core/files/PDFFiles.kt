package de.zalrarix.core.files

private val PDF_HEADER = "%PDF-".encodeToByteArray()

/**
 * True if the bytes start with the PDF header "%PDF-".
 */
fun ByteArray.isPDF(): Boolean {
    if (size < PDF_HEADER.size) return false
    return PDF_HEADER.indices.all { this[it] == PDF_HEADER[it] }
}
