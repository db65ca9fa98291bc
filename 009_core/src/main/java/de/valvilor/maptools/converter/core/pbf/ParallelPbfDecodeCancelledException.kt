/*
 * IOException with a fixed message, signalling a cancelled parallel PBF decode.
 */
package de.valvilor.maptools.converter.core.pbf

import java.io.IOException

class ParallelPbfDecodeCancelledException : IOException("Die parallele PBF-Dekodierung wurde abgebrochen.")
