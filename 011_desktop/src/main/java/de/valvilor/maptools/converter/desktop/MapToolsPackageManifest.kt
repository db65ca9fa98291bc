/*
 * Holds the metadata of an offline map package and turns it into the text of a JSON manifest.
 * toJson always calls validated first, which checks the values in a fixed order and throws
 * IllegalArgumentException at the first failure. Checked fields include the fixed type and schema
 * version, the UUID form of the id, the text fields, dataset ids, role/format pairs, the numeric
 * fields and every file entry. The JSON is then built line by line with a string builder, and
 * values go through the jsonString and jsonNumber helpers.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoBounds
import java.time.Instant
import java.util.Locale
import java.util.UUID

/** Strukturierte Paketmetadaten, die vor der JSON-Ausgabe vollständig validiert werden. */
data class MapToolsPackageManifest(
    val packageId: String,
    val title: String,
    val createdAt: Instant,
    val producerName: String,
    val producerVersion: String,
    val bounds: GeoBounds,
    val datasets: List<MapToolsPackageDataset>,
    val packageType: String = "de.valvilor.maptools.offline-package",
    val schemaVersion: Int = 1,
) {
    /**
     * Returns this instance unchanged when all checks pass, so callers can chain it, as toJson
     * does.
     */
    fun validated(): MapToolsPackageManifest {
        if (packageType != "de.valvilor.maptools.offline-package") {
            throw IllegalArgumentException("Der MapTools-Pakettyp ist ungültig.")
        }
        if (schemaVersion != 1) {
            throw IllegalArgumentException("Die MapTools-Paketversion wird nicht unterstützt.")
        }
        // A parse failure from UUID.fromString is rethrown with a German message, and the original
        // exception is kept as the cause.
        runCatching { UUID.fromString(packageId) }.getOrElse { failure ->
            throw IllegalArgumentException("Die Paket-ID ist keine gültige UUID.", failure)
        }
        requireManifestText(title, "Pakettitel")
        requireManifestText(producerName, "Herstellername")
        requireManifestText(producerVersion, "Herstellerversion")
        if (datasets.isEmpty()) {
            throw IllegalArgumentException("Ein MapTools-Paket benötigt mindestens einen Datensatz.")
        }
        // Ids are lowercased with Locale.ROOT before counting, so "a" and "A" count as duplicates.
        // Because this check runs before the DATASET_ID pattern check, such a pair gets the
        // duplicate message and not the invalid-id message.
        if (datasets.map { it.id.lowercase(Locale.ROOT) }.distinct().size != datasets.size) {
            throw IllegalArgumentException("Datensatz-IDs müssen eindeutig sein.")
        }

        // Collects lowercased paths across all datasets, so a path may appear only once in the
        // whole package, ignoring case. For example, "tiles/A.map" in one dataset clashes with
        // "Tiles/a.map" in another.
        val packagePaths = mutableSetOf<String>()
        datasets.forEach { dataset ->
            if (!DATASET_ID.matches(dataset.id)) {
                throw IllegalArgumentException("Ungültige Datensatz-ID: '${dataset.id}'.")
            }
            requireManifestText(dataset.title, "Datensatztitel")
            if (!isAllowedFormat(dataset.role, dataset.format)) {
                throw IllegalArgumentException(
                    "Das Format '${dataset.format.wireValue}' ist für die Rolle '${dataset.role.wireValue}' unzulässig.",
                )
            }
            // The safe call yields null when formatVersion is null, and null != false is true, so
            // a missing version fails. A version of 0 yields true and also fails, while 3 yields
            // false and passes.
            if (dataset.role == MapToolsDatasetRole.MAP &&
                dataset.formatVersion?.let { it <= 0 } != false) {
                throw IllegalArgumentException("Karten- und POI-Datensätze benötigen eine Formatversion.")
            }
            if (dataset.role == MapToolsDatasetRole.POI &&
                dataset.formatVersion?.let { it <= 0 } != false) {
                throw IllegalArgumentException("Karten- und POI-Datensätze benötigen eine Formatversion.")
            }
            // resolutionMeters is optional, but when present it must be finite and above zero. NaN
            // fails isFinite, and 0.0 fails the second test.
            dataset.resolutionMeters?.let {
                if (!it.isFinite() || it <= 0.0) {
                    throw IllegalArgumentException("Die Höhenauflösung muss positiv und endlich sein.")
                }
            }
            // A NoData value may be zero or negative. Only infinities and NaN are rejected.
            dataset.noDataValue?.let {
                if (!it.isFinite()) {
                    throw IllegalArgumentException("Der NoData-Wert muss endlich sein.")
                }
            }
            if (dataset.files.isEmpty()) {
                throw IllegalArgumentException("Der Datensatz '${dataset.id}' enthält keine Dateien.")
            }
            dataset.files.forEach { file ->
                val path = MapToolsPackagePath.validate(file.path)
                // The check uses the value returned by MapToolsPackagePath.validate, and the
                // comparison ignores case.
                if (path.equals("maptools-package.json", ignoreCase = true)) {
                    throw IllegalArgumentException("Der Manifestname ist für Nutzdaten reserviert.")
                }
                // Set.add returns false when the lowercased path is already present, and that
                // marks the duplicate.
                if (!packagePaths.add(path.lowercase(Locale.ROOT))) {
                    throw IllegalArgumentException("ZIP-Pfade müssen eindeutig sein: '$path'.")
                }
                if (file.sizeBytes <= 0L) {
                    throw IllegalArgumentException("Die Datei '$path' besitzt keine gültige Größe.")
                }
                // Requires exactly 64 lowercase hex characters, so a digest written in uppercase
                // is rejected.
                if (!SHA256.matches(file.sha256)) {
                    throw IllegalArgumentException("Die SHA-256-Prüfsumme von '$path' ist ungültig.")
                }
            }
        }
        return this
    }

    fun toJson(): String {
        val validPackage = validated()
        return buildString {
            appendLine("{")
            appendLine("  \"type\": ${validPackage.packageType.jsonString()},")
            appendLine("  \"schemaVersion\": ${validPackage.schemaVersion},")
            appendLine("  \"packageId\": ${validPackage.packageId.jsonString()},")
            appendLine("  \"title\": ${validPackage.title.jsonString()},")
            appendLine("  \"createdAt\": ${validPackage.createdAt.toString().jsonString()},")
            appendLine("  \"producer\": {")
            appendLine("    \"name\": ${validPackage.producerName.jsonString()},")
            appendLine("    \"version\": ${validPackage.producerVersion.jsonString()}")
            appendLine("  },")
            appendLine("  \"bounds\": {")
            appendLine("    \"south\": ${validPackage.bounds.south.jsonNumber()},")
            appendLine("    \"west\": ${validPackage.bounds.west.jsonNumber()},")
            appendLine("    \"north\": ${validPackage.bounds.north.jsonNumber()},")
            appendLine("    \"east\": ${validPackage.bounds.east.jsonNumber()}")
            appendLine("  },")
            appendLine("  \"datasets\": [")
            validPackage.datasets.forEachIndexed { datasetIndex, dataset ->
                appendLine("    {")
                appendLine("      \"id\": ${dataset.id.jsonString()},")
                appendLine("      \"title\": ${dataset.title.jsonString()},")
                appendLine("      \"role\": ${dataset.role.wireValue.jsonString()},")
                appendLine("      \"format\": ${dataset.format.wireValue.jsonString()},")
                appendLine("      \"defaultSelected\": ${dataset.defaultSelected},")
                append("      \"defaultActive\": ${dataset.defaultActive}")
                dataset.formatVersion?.let { append(",\n      \"formatVersion\": $it") }
                dataset.crs?.let { append(",\n      \"crs\": ${it.jsonString()}") }
                dataset.resolutionMeters?.let { append(",\n      \"resolutionMeters\": ${it.jsonNumber()}") }
                dataset.noDataValue?.let { append(",\n      \"noDataValue\": ${it.jsonNumber()}") }
                appendLine(",")
                appendLine("      \"files\": [")
                dataset.files.forEachIndexed { fileIndex, file ->
                    appendLine("        {")
                    appendLine("          \"path\": ${file.path.jsonString()},")
                    appendLine("          \"sizeBytes\": ${file.sizeBytes},")
                    appendLine("          \"sha256\": ${file.sha256.jsonString()}")
                    append("        }")
                    if (fileIndex < dataset.files.lastIndex) append(',')
                    appendLine()
                }
                appendLine("      ]")
                append("    }")
                if (datasetIndex < validPackage.datasets.lastIndex) append(',')
                appendLine()
            }
            appendLine("  ]")
            appendLine("}")
        }
    }

    private companion object {
        /**
         * An id starts with a lowercase letter or digit, followed by up to 63 characters from
         * lowercase letters, digits, dot, underscore and hyphen, so it is 1 to 64 characters long.
         */
        val DATASET_ID = Regex("^[a-z0-9][a-z0-9._-]{0,63}$")
        val SHA256 = Regex("^[a-f0-9]{64}$")
    }
}
