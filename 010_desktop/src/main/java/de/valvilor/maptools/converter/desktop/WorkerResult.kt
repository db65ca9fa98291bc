/*
 * Pairs output paths, each mapped to a Long, with a log path.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Path

data class WorkerResult(val outputs: Map<Path, Long>, val logPath: Path)
