/*
 * Validated resource budget. The init block throws IllegalArgumentException for fewer than one
 * worker, for a per-worker buffer below 256 KiB or for a raster cache below 32 MiB. When it is
 * omitted, the cache defaults to 128 MiB.
 */
package de.valvilor.maptools.converter.core.elevation

/**
 * Resource budget for elevation processing.
 *
 * Every worker receives its own buffer. GeoTIFF tiles additionally
 * share one bounded cache.
 */
data class ElevationExecutionOptions(
    val workerCount: Int,
    val bufferBytesPerWorker: Int,
    val rasterCacheBytes: Long = DEFAULT_RASTER_CACHE_BYTES,
) {
    init {
        require(workerCount >= 1) { "Mindestens ein Höhen-Worker ist erforderlich." }
        require(bufferBytesPerWorker >= MIN_BUFFER_BYTES) {
            "Der Höhen-Worker-Puffer muss mindestens $MIN_BUFFER_BYTES Bytes groß sein."
        }
        require(rasterCacheBytes >= MIN_RASTER_CACHE_BYTES) {
            "Der GeoTIFF-Cache muss mindestens $MIN_RASTER_CACHE_BYTES Bytes groß sein."
        }
    }

    companion object {
        const val MIN_BUFFER_BYTES = 256 * 1024
        const val MIN_RASTER_CACHE_BYTES = 32L * 1024L * 1024L
        const val DEFAULT_RASTER_CACHE_BYTES = 128L * 1024L * 1024L
    }
}
