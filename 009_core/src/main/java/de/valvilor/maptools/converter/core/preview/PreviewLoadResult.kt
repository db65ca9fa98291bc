/*
 * Holds a preview dataset, whether it came from cache, and any cache warning.
 */
package de.valvilor.maptools.converter.core.preview

data class PreviewLoadResult(
    val dataset: PreviewDataset,
    val loadedFromCache: Boolean,
    val cacheWarning: String? = null,
)
