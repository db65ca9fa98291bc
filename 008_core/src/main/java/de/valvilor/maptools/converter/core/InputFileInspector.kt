package de.valvilor.maptools.converter.core

/** Seiteneffektfreie Formaterkennung; nur Dateiname und gemeldete Dateigröße werden berücksichtigt. */
object InputFileInspector {
    fun detectFormat(fileName: String): InputFormat? {
        // Lowercasing makes matching case-insensitive, so "Berlin.OSM.PBF" resolves to OSM_PBF.
        val normalizedName = fileName.lowercase()
        return InputFormat.entries.firstOrNull { format ->
            format.extensions.any(normalizedName::endsWith)
        }
    }

    /**
     * Erstellt rohe Eingabemetadaten ohne die Datei zu lesen.
     * Gibt nur bei unterstützten Endungen ein Ergebnis zurück.
     */
    fun inspect(
        path: String,
        name: String,
        sizeBytes: Long,
    ): InputFileInfo? {
        // Checked before format detection, so a negative size throws IllegalArgumentException even
        // for an unsupported name; zero is accepted.
        require(sizeBytes >= 0L) { "Die Dateigröße darf nicht negativ sein." }
        val format = detectFormat(name) ?: return null
        return InputFileInfo(
            path = path,
            name = name,
            sizeBytes = sizeBytes,
            format = format,
        )
    }
}
