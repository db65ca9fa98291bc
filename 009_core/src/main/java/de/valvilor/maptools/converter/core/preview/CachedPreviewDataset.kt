/*
 * Stores a preview dataset along with its source's size, modification time and SHA-256.
 */
package de.valvilor.maptools.converter.core.preview

internal data class CachedPreviewDataset(
    val sourceSize: Long,
    val sourceLastModifiedMillis: Long,
    val sourceSha256: String,
    val dataset: PreviewDataset,
)
