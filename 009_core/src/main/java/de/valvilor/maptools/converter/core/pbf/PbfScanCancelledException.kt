/*
 * Signals cancellation of a PBF block scan as an IOException.
 */
package de.valvilor.maptools.converter.core.pbf

import java.io.IOException

class PbfScanCancelledException : IOException("Der PBF-Blockscan wurde abgebrochen.")
