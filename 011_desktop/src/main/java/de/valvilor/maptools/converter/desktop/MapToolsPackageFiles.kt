package de.valvilor.maptools.converter.desktop

import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.CancellationException

/** One payload file of a written package, as listed in its manifest. */
data class MapToolsPackageFile(
    val path: String,
    val sizeBytes: Long,
    val sha256: String,
)

/** One converter output to be packed, with the path it gets inside the ZIP. */
data class MapToolsPackageInputFile(
    val source: Path,
    val archivePath: String,
)

private const val MAX_MANIFEST_TEXT_LENGTH = 200

/** Which dataset formats each role may carry. */
internal fun MapToolsDatasetRole.isAllowedFormat(format: MapToolsDatasetFormat): Boolean = when (this) {
    MapToolsDatasetRole.MAP -> format == MapToolsDatasetFormat.MAPSFORGE_MAP
    MapToolsDatasetRole.POI -> format == MapToolsDatasetFormat.MAPSFORGE_POI
    MapToolsDatasetRole.ELEVATION -> format in listOf(
        MapToolsDatasetFormat.GEOTIFF_DEM,
        MapToolsDatasetFormat.HGT,
        MapToolsDatasetFormat.DTED,
        MapToolsDatasetFormat.ESRI_ASCII_GRID,
    )
    MapToolsDatasetRole.RASTER_OVERLAY -> format == MapToolsDatasetFormat.GEOTIFF_RASTER
}

@JvmName("isAllowedRoleFormat")
internal fun isAllowedFormat(role: MapToolsDatasetRole, format: MapToolsDatasetFormat): Boolean =
    role.isAllowedFormat(format)

/** A manifest text must be non-blank, free of control characters and at most 200 characters. */
internal fun requireManifestText(value: String, label: String) {
    require(value.isNotBlank()) { "$label darf nicht leer sein." }
    require(value.length <= MAX_MANIFEST_TEXT_LENGTH) { "$label ist zu lang." }
    require(value.none { it.isISOControl() }) { "$label enthält Steuerzeichen." }
}

/** A JSON string literal with quotes, backslashes and control characters escaped. */
internal fun String.jsonString(): String = buildString {
    append('"')
    this@jsonString.forEach { character ->
        when {
            character == '"' -> append("\\\"")
            character == '\\' -> append("\\\\")
            character == '\n' -> append("\\n")
            character == '\r' -> append("\\r")
            character == '\t' -> append("\\t")
            character < ' ' -> append(String.format(Locale.ROOT, "\\u%04x", character.code))
            else -> append(character)
        }
    }
    append('"')
}

/** A finite number in plain JSON notation, e.g. 8.5 or 12. */
internal fun Double.jsonNumber(): String {
    require(isFinite()) { "JSON-Zahlen müssen endlich sein." }
    return if (this == Math.rint(this) && kotlin.math.abs(this) < 1e15) toLong().toString() else toString()
}

internal fun ByteArray.toHex(): String = joinToString("") { String.format(Locale.ROOT, "%02x", it) }

internal fun checkCancelled(isCancelled: () -> Boolean) {
    if (isCancelled()) throw CancellationException("Die Paketierung wurde abgebrochen.")
}
