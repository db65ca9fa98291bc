/*
 * One part of a resource, with a URL, a checksum to verify against and a byte size.
 */
package de.zalrarix.resources.api

interface AbstractResourcePart {
    val id: String
    val url: String
    val checksumAlgorithm: String
    val checksumHexValue: String
    val sizeBytes: Long
}
