/*
 * Recognises an input file's format from its name alone and wraps recognised files in an
 * InputFileInfo with no metadata set.
 */
package de.valvilor.maptools.converter.core

object InputFileInspector {
    fun detectFormat(fileName: String): InputFormat? {
        val normalizedName = fileName.lowercase()
        // The first suffix match in enum order wins, so "Alps.OSM.PBF" lowercases to
        // "alps.osm.pbf" and yields OSM_PBF; unknown names give null.
        return InputFormat.entries.firstOrNull { format ->
            format.extensions.any { extension -> normalizedName.endsWith(extension) }
        }
    }

    fun inspect(
        path: String,
        name: String,
        sizeBytes: Long,
    ): InputFileInfo? {
        require(sizeBytes >= 0) { "Die Dateigröße darf nicht negativ sein." }
        val format = detectFormat(name) ?: return null
        return InputFileInfo(
            path = path,
            name = name,
            sizeBytes = sizeBytes,
            format = format,
        )
    }
}
