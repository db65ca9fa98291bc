/*
 * Serializes a CachedPreviewDataset through a gzip-compressed DataOutputStream and reads it back
 * with the mirror-image sequence of reads. The layout is: magic and version, the source size,
 * modification time and SHA-256 text, the bounds, counted lists of points, polylines and labels,
 * and finally the node and way counts. Read and write must keep this exact order. write fills a
 * .partial sibling and then moves it over the cache file. writeBestEffort turns any failure into a
 * message and removes that sibling.
 */
package de.valvilor.maptools.converter.core.preview

import de.valvilor.maptools.converter.core.GeoBounds
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * On-disk cache of preview datasets (.mtpv, gzip-compressed binary). An entry records the size,
 * modification time and SHA-256 of the source it was built from.
 */
internal object PreviewDatasetStore {
    private const val MAGIC = 0x4D545056 // MTPV
    /**
     * The reader rejects any other value, so a layout change needs a new number, or old files will
     * be misread.
     */
    private const val VERSION = 1

    fun read(cacheFile: Path): CachedPreviewDataset =
        Files.newInputStream(cacheFile).use { raw ->
        DataInputStream(GZIPInputStream(raw.buffered())).use { input ->
            if (input.readInt() != MAGIC || input.readInt() != VERSION) {
                // A wrong magic or version is reported as an IOException, just like a truncated or
                // corrupt gzip stream.
                throw IOException("Unbekanntes Vorschau-Cacheformat: $cacheFile")
            }
            val sourceSize = input.readLong()
            val sourceLastModifiedMillis = input.readLong()
            val sourceSha256 = input.readUTF()
            // The values are read in the order written: west, south, east, north.
            val bounds = GeoBounds(input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble())
            // Enums are stored as ordinals, so reordering or inserting entries changes the meaning
            // of existing cache files. An index beyond the entries throws.
            val featureClasses = PreviewFeatureClass.entries
            val points = List(input.readInt()) {
                PreviewPoint(input.readDouble(), input.readDouble(), featureClasses[input.readInt()])
            }
            val polylines = List(input.readInt()) {
                val featureClass = featureClasses[input.readInt()]
                // The class comes before the length of the coordinate array, matching the write
                // loop.
                PreviewPolyline(DoubleArray(input.readInt()) { input.readDouble() }, featureClass)
            }
            val labels = List(input.readInt()) {
                // Kotlin evaluates named arguments in the order written here, so the reads follow
                // the write order.
                PreviewLabel(
                    latitude = input.readDouble(),
                    longitude = input.readDouble(),
                    text = input.readUTF(),
                    labelClass = PreviewLabelClass.entries[input.readInt()],
                    importance = input.readInt(),
                )
            }
            // The node count and then the way count are read positionally after the labels, where
            // write puts them last.
            val dataset = PreviewDataset(bounds, points, polylines, input.readLong(), input.readLong(), labels)
            CachedPreviewDataset(sourceSize, sourceLastModifiedMillis, sourceSha256, dataset)
        }
        }

    fun write(entry: CachedPreviewDataset, cacheFile: Path) {
        // toAbsolutePath gives a bare file name a parent directory to create.
        cacheFile.toAbsolutePath().parent?.let(Files::createDirectories)
        // The temporary file sits beside the target, so the move stays within one directory.
        val temporary = cacheFile.resolveSibling("${cacheFile.fileName}.partial")
        // Closing the stream in use finishes the gzip trailer before the move.
        DataOutputStream(GZIPOutputStream(Files.newOutputStream(temporary).buffered())).use { output ->
            val dataset = entry.dataset
            output.writeInt(MAGIC)
            output.writeInt(VERSION)
            output.writeLong(entry.sourceSize)
            output.writeLong(entry.sourceLastModifiedMillis)
            // writeUTF accepts at most 65535 encoded bytes, and the labels written below use it
            // too.
            output.writeUTF(entry.sourceSha256)
            listOf(dataset.bounds.west, dataset.bounds.south, dataset.bounds.east, dataset.bounds.north)
                .forEach(output::writeDouble)
            output.writeInt(dataset.points.size)
            dataset.points.forEach { point ->
                output.writeDouble(point.latitude)
                output.writeDouble(point.longitude)
                output.writeInt(point.featureClass.ordinal)
            }
            output.writeInt(dataset.polylines.size)
            dataset.polylines.forEach { polyline ->
                output.writeInt(polyline.featureClass.ordinal)
                output.writeInt(polyline.coordinates.size)
                polyline.coordinates.forEach(output::writeDouble)
            }
            output.writeInt(dataset.labels.size)
            dataset.labels.forEach { label ->
                output.writeDouble(label.latitude)
                output.writeDouble(label.longitude)
                output.writeUTF(label.text)
                output.writeInt(label.labelClass.ordinal)
                output.writeInt(label.importance)
            }
            output.writeLong(dataset.sourceNodeCount)
            output.writeLong(dataset.sourceWayCount)
        }
        // A half-written file only ever exists under the .partial name; an older cache file is
        // replaced.
        Files.move(temporary, cacheFile, StandardCopyOption.REPLACE_EXISTING)
    }

    /** Returns null on success, else the reason the cache file could not be written. */
    fun writeBestEffort(entry: CachedPreviewDataset, cacheFile: Path): String? =
        runCatching { write(entry, cacheFile) }.exceptionOrNull()?.let { error ->
            runCatching { Files.deleteIfExists(cacheFile.resolveSibling("${cacheFile.fileName}.partial")) }
            "Vorschau-Cache konnte nicht geschrieben werden: ${error.message ?: error.javaClass.simpleName}"
        }

    /** The cache file name already encodes the source path; size and modification time must match. */
    fun matchesSource(cached: CachedPreviewDataset, source: Path): Boolean =
        Files.isRegularFile(source) &&
            Files.size(source) == cached.sourceSize &&
            Files.getLastModifiedTime(source).toMillis() == cached.sourceLastModifiedMillis
}
