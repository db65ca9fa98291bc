/*
 * Holds shared constants and helpers for the native PROJ binding. These cover the property and
 * environment names used to find the library and its data, a Windows-only preload of dependency
 * DLLs in a fixed order, and helpers for null pointers and C strings.
 */
@file:JvmName("NativeProjKt")

package de.valvilor.maptools.converter.core.elevation

import java.lang.foreign.MemorySegment
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

internal const val PJ_FORWARD: Int = 1

internal const val PJ_WKT2_2019: Int = 2

/**
 * Native pointers arrive with zero size, so readCString widens them to this bound before scanning
 * for the terminator.
 */
private const val MAX_PROJ_TEXT_BYTES = 4L * 1024L * 1024L

internal const val PROJ_LIBRARY_PROPERTY = "maptools.proj.library"

internal const val PROJ_DATA_PROPERTY = "maptools.proj.data"

internal const val PROJ_ROOT_PROPERTY = "maptools.proj.root"

internal const val PROJ_LIBRARY_ENVIRONMENT = "MAPTOOLS_PROJ_LIBRARY"

internal const val PROJ_DATA_ENVIRONMENT = "MAPTOOLS_PROJ_DATA"

internal const val PROJ_ROOT_ENVIRONMENT = "MAPTOOLS_PROJ_ROOT"

/** Windows DLLs loaded ahead of PROJ, dependencies first. */
private val WINDOWS_PROJ_DEPENDENCY_LOAD_ORDER = listOf(
    "libcrypto-3-x64.dll",
    "libssl-3-x64.dll",
    "zlib.dll",
    "brotlicommon.dll",
    "brotlidec.dll",
    "zstd.dll",
    "jpeg62.dll",
    "Lerc.dll",
    "liblzma.dll",
    "libwebp.dll",
    "sqlite3.dll",
    "libcurl.dll",
    "tiff.dll",
)

/** Matches the PROJ library file name, optionally versioned such as proj_9_3.dll. */
@JvmField
internal val WINDOWS_PROJ_LIBRARY_NAME = Regex("""(?i)^proj(?:_\d+(?:_\d+)?)?\.dll$""")

internal fun preloadWindowsDependencies(directory: Path) {
    // Outside Windows nothing is preloaded.
    if (!System.getProperty("os.name").lowercase(Locale.ROOT).startsWith("windows")) return
    for (name in WINDOWS_PROJ_DEPENDENCY_LOAD_ORDER) {
        val library = directory.resolve(name)
        // Missing files are skipped and load failures are swallowed, so one failed load does not
        // stop the rest of the list.
        if (Files.isRegularFile(library)) runCatching { System.load(library.toAbsolutePath().toString()) }
    }
}

/**
 * A segment at address zero stands for a C NULL pointer.
 */
internal fun MemorySegment.isNull(): Boolean = address() == 0L

internal fun MemorySegment.readCString(): String {
    require(!isNull()) { "PROJ lieferte einen leeren Textzeiger." }
    // getString reads up to the first NUL byte and decodes the bytes as UTF-8.
    return reinterpret(MAX_PROJ_TEXT_BYTES).getString(0)
}
