package de.valvilor.maptools.converter.desktop

import java.nio.file.Files
import java.nio.file.Path

// Deletes the file if present; whether anything was deleted is ignored.
internal val deleteIfExists: (Path) -> Unit = Files::deleteIfExists
