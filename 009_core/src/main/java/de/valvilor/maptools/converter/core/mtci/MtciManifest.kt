/*
 * Holds metadata for one converted source: its path, size, modification time and SHA-256, optional
 * bounds, shard and element counts, and one descriptor per output file. toJson renders it as
 * indented JSON text by appending lines in a fixed key order.
 */
package de.valvilor.maptools.converter.core.mtci

import de.valvilor.maptools.converter.core.GeoBounds

data class MtciManifest(
    val schemaVersion: Int,
    val sourcePath: String,
    val sourceBytes: Long,
    val sourceLastModifiedMillis: Long,
    val sourceSha256: String,
    val sourceBounds: GeoBounds?,
    val shardCount: Int,
    val nodeCount: Long,
    val wayCount: Long,
    val relationCount: Long,
    val files: List<MtciFileDescriptor>,
) {
    fun toJson(): String = buildString {
        appendLine("{")
        appendLine("  \"schemaVersion\": $schemaVersion,")
        // byteOrder is always written as BIG_ENDIAN; it comes from no property.
        appendLine("  \"byteOrder\": \"BIG_ENDIAN\",")
        appendLine("  \"sourcePath\": \"${sourcePath.jsonEscaped()}\",")
        appendLine("  \"sourceBytes\": $sourceBytes,")
        appendLine("  \"sourceLastModifiedMillis\": $sourceLastModifiedMillis,")
        appendLine("  \"sourceSha256\": \"$sourceSha256\",")
        // Without bounds the key is still written, with JSON null, so the key set stays the same.
        sourceBounds?.let {
            appendLine("  \"sourceBounds\": {")
            appendLine("    \"west\": ${it.west},")
            appendLine("    \"south\": ${it.south},")
            appendLine("    \"east\": ${it.east},")
            appendLine("    \"north\": ${it.north}")
            appendLine("  },")
        } ?: appendLine("  \"sourceBounds\": null,")
        appendLine("  \"shardCount\": $shardCount,")
        appendLine("  \"nodeCount\": $nodeCount,")
        appendLine("  \"wayCount\": $wayCount,")
        appendLine("  \"relationCount\": $relationCount,")
        appendLine("  \"files\": [")
        // Each descriptor becomes a one-line object, and of its strings only name passes through
        // jsonEscaped.
        files.forEachIndexed { index, file ->
            append("    {\"name\": \"${file.name.jsonEscaped()}\", ")
            append("\"type\": \"${file.type}\", \"shard\": ${file.shard}, ")
            append("\"records\": ${file.records}, \"bytes\": ${file.bytes}, ")
            append("\"sha256\": \"${file.sha256}\"}")
            // A comma follows every entry but the last, so an empty list gives an empty array.
            if (index != files.lastIndex) append(',')
            appendLine()
        }
        appendLine("  ]")
        appendLine("}")
    }
}
