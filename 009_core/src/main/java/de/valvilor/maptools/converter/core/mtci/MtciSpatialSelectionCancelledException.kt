/*
 * An IOException with a fixed message, signalling that spatial selection was cancelled.
 */
package de.valvilor.maptools.converter.core.mtci

import java.io.IOException

class MtciSpatialSelectionCancelledException : IOException("Die r\u00e4umliche MTCI-Auswahl wurde abgebrochen.")
