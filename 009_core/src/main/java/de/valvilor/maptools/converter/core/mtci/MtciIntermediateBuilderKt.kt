/*
 * Shared helpers for MTCI files: length-prefixed UTF-8 strings and sorted tag lists written to a
 * DataOutputStream, a streaming SHA-256 hex digest of a file, recursive deletion of a directory
 * tree, and an emptiness check for a directory.
 */
@file:JvmName("MtciIntermediateBuilderKt")

package de.valvilor.maptools.converter.core.mtci

import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Comparator

internal fun DataOutputStream.writeTags(tags: Map<String, String>) {
    // Sorting by key and then by value makes the encoded bytes the same for equal maps, whatever
    // their iteration order.
    val ordered = tags.entries.sortedWith(compareBy(Map.Entry<String, String>::key, Map.Entry<String, String>::value))
    writeInt(ordered.size)
    ordered.forEach { (key, value) ->
        writeUtf8(key)
        writeUtf8(value)
    }
}

internal fun DataOutputStream.writeUtf8(value: String) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    // The limit is 16,777,216 bytes of UTF-8, not characters, so a string of multi-byte characters
    // reaches it sooner.
    require(bytes.size <= 16 * 1024 * 1024) { "MTCI-Textwert überschreitet 16 MiB." }
    writeInt(bytes.size)
    write(bytes)
}

internal fun Path.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    Files.newInputStream(this).use { input ->
        val buffer = ByteArray(128 * 1024)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
    }
    // Masking with 0xFF turns each signed byte into 0..255, so -1 is written as "ff"; the result
    // is 64 lowercase hex characters.
    return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}

internal fun deleteMtciTree(path: Path) {
    if (!Files.exists(path)) return
    Files.walk(path).use { stream ->
        // Reverse order removes children before their parent directories.
        stream.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
    }
}

/**
 * use closes the directory stream, and findAny stops at the first entry.
 */
internal fun isMtciDirectoryEmpty(path: Path): Boolean = Files.list(path).use { children ->
    !children.findAny().isPresent
}
